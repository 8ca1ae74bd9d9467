/*
 * Plain holder of local date-time fields; month is 0-based, so March is 2.
 */
package com.dalrolix.app.data.util

data class DateTimeParts(
    val year: Int,
    val monthZeroBased: Int,
    val day: Int,
    val hour: Int,
    val minute: Int
)
