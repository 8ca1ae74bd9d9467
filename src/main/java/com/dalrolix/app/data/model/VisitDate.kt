package com.dalrolix.app.data.model

import com.dalrolix.app.data.util.Calendars
import com.dalrolix.app.data.util.TimeMillis

/**
 * Разбор даты посещения: «год месяц день», «день месяц год» или «день месяц»
 * (без года), части разделены пробелом или точкой (как пишет [toStoredString]).
 * Возвращает null, если строка не
 * выглядит как корректная дата.
 */
fun parseVisitDay(raw: String): VisitDay? {
    val parts = raw.trim().split(' ', '.').filter { it.isNotBlank() }
    return when (parts.size) {
        3 -> {
            // Четырёхзначная первая часть — порядок «год месяц день»,
            // иначе «день месяц год».
            val (year, month, day) = if (parts[0].length == 4) {
                Triple(
                    parts[0].toIntOrNull() ?: return null,
                    parts[1].toIntOrNull() ?: return null,
                    parts[2].toIntOrNull() ?: return null,
                )
            } else {
                Triple(
                    parts[2].toIntOrNull() ?: return null,
                    parts[1].toIntOrNull() ?: return null,
                    parts[0].toIntOrNull() ?: return null,
                )
            }
            visitDayOrNull(year, month, day)
        }
        2 -> {
            // Без года — используем текущий год как запасной вариант.
            val day = parts[0].toIntOrNull() ?: return null
            val month = parts[1].toIntOrNull() ?: return null
            visitDayOrNull(0, month, day)
        }
        else -> null
    }
}

fun VisitDay.toStoredString(): String =
    listOf(day.toString().padStart(2, '0'), month.toString().padStart(2, '0'), year.toString().padStart(4, '0')).joinToString(".")

private fun visitDayOrNull(year: Int, month: Int, day: Int): VisitDay? {
    val validDay = day in 1..31
    val validMonth = month in 1..12
    val validYear = year == 0 || year in 2000..2100
    return if (validDay && validMonth && validYear) VisitDay(year, month, day) else null
}

/**
 * Метка «дата + время» в миллисекундах.
 * Дата из [date] (через [parseScheduledDateMillis]), время из [time] в формате "HH:mm".
 * Возвращает 0, если дата не разобралась.
 */
fun parseScheduledAtMillis(date: String, time: String): Long {
    val day = parseScheduledDateMillis(date) ?: return 0L
    return day + parseScheduledTimeOffset(time)
}

fun parseScheduledDateMillis(raw: String): Long? {
    val day = parseVisitDay(raw) ?: return null
    return day.toEpochMillis()
}

fun VisitDay.toEpochMillis(): Long? {
    if (day !in 1..31) return null
    if (month !in 1..12) return null
    if (year != 0 && year !in 2000..2100) return null
    val yearToUse = if (year > 0) year else Calendars.currentYear()
    return Calendars.epochMillis(yearToUse, month, day)
}

private fun parseScheduledTimeOffset(raw: String): Long {
    val tokens = raw.trim().split(':')
    val hour = tokens.getOrNull(0)?.toIntOrNull() ?: return 0L
    val minute = tokens.getOrNull(1)?.toIntOrNull() ?: 0
    return if (hour in 0..23 && minute in 0..59) hour * TimeMillis.HOUR + minute * 60_000L else 0L
}
