/*
 * Formats money for display as whole units grouped in threes with spaces, plus MoneySymbol. The
 * Long overloads pass kopecks through toMajor first.
 */
package com.dalrolix.app.ui.theme

import com.dalrolix.app.data.model.toMajor

const val MoneySymbol: String = "₽"

/**
 * Math.rint rounds halves to even, so 2.5 gives "2". Digits are appended lowest first, with a
 * space before every fourth, then the sign, and the buffer is reversed: -1234567.4 gives "-1 234
 * 567".
 */
fun formatMoneyAmount(value: Double): String {
    val rounded = Math.rint(value).toLong()
    if (rounded == 0L) return "0"
    val negative = rounded < 0
    val abs = Math.abs(rounded)
    val sb = StringBuilder(16)
    var i = 0
    var n = abs
    while (n > 0) {
        if (i == 3) { sb.append(' '); i = 0 }
        sb.append(('0' + (n % 10).toInt()))
        n /= 10
        i++
    }
    if (negative) sb.append('-')
    return sb.reverse().toString()
}

fun formatMoney(value: Double): String = "${formatMoneyAmount(value)} $MoneySymbol"

fun formatMoneyAmount(kopecks: Long): String = formatMoneyAmount(kopecks.toMajor())
fun formatMoney(kopecks: Long): String = "${formatMoneyAmount(kopecks)} $MoneySymbol"

/**
 * Keeps digits, dots and commas, then turns commas into dots: "1 234,50" gives "1234.50".
 */
fun String.filterMoneyInput(): String =
    if (isEmpty()) this else filter { ch -> ch.isDigit() || ch == '.' || ch == ',' }.replace(',', '.')
