/*
 * Picks user-facing text by app language. The tr overloads return one of the given Russian,
 * English or Chinese strings; Chinese falls back to English when it is omitted, and the composable
 * overload reads the language from LocalAppLanguage. Status titles and the warranty text are built
 * on tr. warrantyDisplay translates the stored period, then appends the remaining time, which
 * format assembles from the plural helpers; Russian word forms come from ruCount.
 */
package com.dalrolix.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.data.model.PaymentStatus
import com.dalrolix.app.data.model.WarrantyRemaining
import com.dalrolix.app.data.model.warrantyRemainingOrNull
import com.dalrolix.app.data.util.Calendars

/**
 * Composables with no provider above them read RU.
 */
val LocalAppLanguage: ProvidableCompositionLocal<AppLanguage> = compositionLocalOf { AppLanguage.RU }

fun AppLanguage.tr(ru: String, en: String, zh: String = en): String = when (this) {
    AppLanguage.RU -> ru
    AppLanguage.EN -> en
    AppLanguage.ZH -> zh
}

fun tr(ru: String, en: String, lang: AppLanguage, zh: String = en): String =
    lang.tr(ru, en, zh)

/**
 * Usable only during composition, and zh must be passed explicitly because this overload has no
 * fallback to en.
 */
@Composable
fun tr(ru: String, en: String, zh: String): String =
    LocalAppLanguage.current.tr(ru, en, zh)

fun OrderStatus.localizedTitle(lang: AppLanguage): String = when (this) {
    OrderStatus.NEW -> lang.tr("Новый", "New", "新订单")
    OrderStatus.IN_PROGRESS -> lang.tr("В работе", "In Progress", "进行中")
    OrderStatus.COMPLETED -> lang.tr("Завершен", "Completed", "已完成")
}

fun PaymentStatus.localizedTitle(lang: AppLanguage): String = when (this) {
    PaymentStatus.UNPAID -> lang.tr("Не оплачен", "Unpaid", "未付款")
    PaymentStatus.PARTIAL -> lang.tr("Частично", "Partial", "部分付款")
    PaymentStatus.PAID -> lang.tr("Оплачен", "Paid", "已付款")
}

/** Локализованный срок гарантии с остатком; пустая строка, если срок не задан. */
fun Order.warrantyDisplay(lang: AppLanguage, now: Long = Calendars.nowMillis()): String {
    val raw = warranty.localizedWarrantyPeriod(lang)
    // A blank period returns early, so no remaining-time suffix is shown without a period.
    if (raw.isBlank()) return ""
    val remaining = warrantyRemainingOrNull(now)
    // In English this gives, for example, "Year · 2 months left"; without remaining data, just
    // "Year".
    return if (remaining == null) raw else "$raw · ${remaining.format(lang)}"
}

/** Известные сроки переводятся; иначе цифры в строке считаются числом дней. */
fun String.localizedWarrantyPeriod(lang: AppLanguage): String {
    val w = trim()
    return when {
        w.isEmpty() -> ""
        w == "Год" -> lang.tr("Год", "Year", "一年")
        w == "Полгода" -> lang.tr("Полгода", "6 months", "半年")
        w == "Месяц" -> lang.tr("Месяц", "Month", "一个月")
        w == "Неделя" -> lang.tr("Неделя", "Week", "一周")
        else -> {
            // All digits are joined before parsing: "30 дн" gives 30 and "30 days" in English,
            // while "1-2 мес" gives 12. Too many digits make toIntOrNull return null, and that
            // case, like zero, keeps the original text.
            val n = w.filter { it.isDigit() }.toIntOrNull()
            if (n != null && n > 0) lang.pluralDays(n) else w
        }
    }
}

private fun WarrantyRemaining.format(lang: AppLanguage): String {
    // expired is checked before lastDay, so it takes precedence when both are set.
    if (expired) {
        return lang.tr("истекла", "expired", "已过期")
    }
    if (lastDay) {
        return lang.tr("последний день", "last day", "最后一天")
    }
    val parts = buildList {
        if (years > 0) add(lang.pluralYears(years))
        if (months > 0) add(lang.pluralMonths(months))
        if (days > 0) add(lang.pluralDays(days))
    }
    // When years, months and days are all zero or negative, the text is the same as for the last
    // day.
    if (parts.isEmpty()) {
        return lang.tr("последний день", "last day", "最后一天")
    }
    val joined = parts.joinToString(" ")
    // For example, years=1, months=0, days=3 in English gives "1 year 3 days left".
    return lang.tr("осталось $joined", "$joined left", "剩余 $joined")
}

private fun AppLanguage.pluralYears(n: Int): String = when (this) {
    AppLanguage.RU -> "$n ${ruCount(n, "год", "года", "лет")}"
    AppLanguage.EN -> if (n == 1) "1 year" else "$n years"
    AppLanguage.ZH -> "$n 年"
}

private fun AppLanguage.pluralMonths(n: Int): String = when (this) {
    AppLanguage.RU -> "$n ${ruCount(n, "месяц", "месяца", "месяцев")}"
    AppLanguage.EN -> if (n == 1) "1 month" else "$n months"
    AppLanguage.ZH -> "$n 个月"
}

private fun AppLanguage.pluralDays(n: Int): String = when (this) {
    AppLanguage.RU -> "$n ${ruCount(n, "день", "дня", "дней")}"
    AppLanguage.EN -> if (n == 1) "1 day" else "$n days"
    AppLanguage.ZH -> "$n 天"
}

private fun ruCount(n: Int, one: String, few: String, many: String): String {
    // Examples: 21 gives one ("год"), 22 gives few, and 11, 112 and 25 give many. A negative n
    // produces negative remainders, so it also falls through to many.
    val n100 = n % 100
    val n10 = n % 10
    return when {
        n100 in 11..14 -> many
        n10 == 1 -> one
        n10 in 2..4 -> few
        else -> many
    }
}
