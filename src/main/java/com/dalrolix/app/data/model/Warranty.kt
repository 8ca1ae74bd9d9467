package com.dalrolix.app.data.model

import com.dalrolix.app.data.util.Calendars

/*
 * Гарантия работ:
 *  - старт гарантии = дата ЗАВЕРШЕНИЯ (completedAt, иначе createdAt); пока работа
 *    не завершена, гарантия не считается;
 *  - окончание гарантии зависит от выбранного значения [Order.warranty].
 */

const val WARRANTY_WEEK = ""
const val WARRANTY_MONTH = ""
const val WARRANTY_HALF_YEAR = ""
const val WARRANTY_YEAR = ""

/**
 * Перевод заказа в новый статус с фиксацией момента завершения.
 * Завершённый заказ не меняется. При переходе в COMPLETED ставим
 * [completedAt] = now (если ещё не было).
 */
fun Order.withStatus(newStatus: OrderStatus, now: Long = Calendars.nowMillis()): Order {
    if (status == OrderStatus.COMPLETED) return this
    val newCompletedAt =
        if (newStatus == OrderStatus.COMPLETED && completedAt == 0L) now else completedAt
    return copy(status = newStatus, completedAt = newCompletedAt)
}

/** Старт гарантии заказа. 0 — если работа ещё не завершена. */
fun Order.warrantyStartMillis(): Long {
    if (status != OrderStatus.COMPLETED) return 0L
    return if (completedAt > 0L) completedAt else createdAt
}

/**
 * Окончание гарантии по моменту старта [startedAt] и значению гарантии [warranty].
 * Возвращает null, если гарантия не задана или не распознана.
 */
fun warrantyEndMillis(warranty: String, startedAt: Long): Long? {
    if (warranty.isBlank() || startedAt <= 0L) return null
    val start = Calendars.startOfDay(startedAt)
    return when (warranty.trim()) {
        "\u041d\u0435\u0434\u0435\u043b\u044f" -> Calendars.plusDays(start, 7)
        "\u041c\u0435\u0441\u044f\u0446" -> Calendars.plusMonths(start, 1)
        "\u041f\u043e\u043b\u0433\u043e\u0434\u0430" -> Calendars.plusMonths(start, 6)
        "\u0413\u043e\u0434" -> Calendars.plusYears(start, 1)
        else -> {
            // Иначе — число дней, собранное из цифр значения.
            val days = warranty.filter { it.isDigit() }.toIntOrNull()
            if (days != null && days > 0) Calendars.plusDays(start, days) else null
        }
    }
}

/**
 * Остаток гарантии. Если [expired] == true — срок истёк, [lastDay] == true —
 * сегодня последний день. Иначе заполнены [years]/[months]/[days].
 */
fun warrantyRemaining(endAt: Long, now: Long = Calendars.nowMillis()): WarrantyRemaining {
    val today = Calendars.localDate(Calendars.startOfDay(now))
    val end = Calendars.localDate(Calendars.startOfDay(endAt))
    if (today > end) return WarrantyRemaining(expired = true)
    if (today == end) return WarrantyRemaining(lastDay = true)

    var years = end.year - today.year
    var months = end.monthNumber - today.monthNumber
    var days = end.dayOfMonth - today.dayOfMonth
    if (days < 0) {
        months -= 1
        days += Calendars.daysInMonth1(
            if (end.monthNumber == 1) end.year - 1 else end.year,
            if (end.monthNumber == 1) 12 else end.monthNumber - 1,
        )
    }
    if (months < 0) {
        years -= 1
        months += 12
    }
    return WarrantyRemaining(
        expired = false,
        lastDay = false,
        years = years.coerceAtLeast(0),
        months = months.coerceAtLeast(0),
        days = days.coerceAtLeast(0),
    )
}

/** Удобный shortcut: остаток гарантии заказа на дату now (или null). */
fun Order.warrantyRemainingOrNull(now: Long = Calendars.nowMillis()): WarrantyRemaining? {
    val start = warrantyStartMillis()
    val end = warrantyEndMillis(warranty, start) ?: return null
    return warrantyRemaining(end, now)
}
