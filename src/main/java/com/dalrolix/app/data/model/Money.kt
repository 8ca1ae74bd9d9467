package com.dalrolix.app.data.model

import kotlin.math.roundToLong

/** Денежные величины храним в копейках (Long). */
const val KOPECKS_IN_UNIT: Long = 100L

/**
 * Rounds to the nearest kopeck, e.g. 12.5 → 1250.
 */
fun Double.toKopecks(): Long = (this * KOPECKS_IN_UNIT).roundToLong()

fun Long.toMajor(): Double = this.toDouble() / KOPECKS_IN_UNIT

/** Разбор ввода вроде "123", "12.5", "12,50" в копейки. null если не число или отрицательное. */
fun String.parseMoneyToKopecks(): Long? {
    // A comma is accepted as the decimal separator: " 12,50 " → "12.50" → 1250 kopecks.
    val normalized = trim().replace(',', '.')
    if (normalized.isBlank()) return null
    val value = normalized.toDoubleOrNull() ?: return null
    if (value < 0 || value.isNaN()) return null
    return (value * KOPECKS_IN_UNIT).roundToLong()
}
