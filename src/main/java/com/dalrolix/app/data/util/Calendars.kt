package com.dalrolix.app.data.util

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Kalendarske operacije na bazi LOKALNE zone korisnika, bez java.time/java.util.
 *
 * Trenuci su epoch-milisekunde (Long). Pomeraji po danu/mesecu/godini se obavljaju
 * kompozicijom DATUMA (kroz kotlinx-datetime), pa se vraća na wall-clock ponoć, tako da
 * DST tranzicije ne unose offset u vremenu.
 */
object Calendars {

    /**
     * Looked up on every call rather than cached.
     */
    private val tz: TimeZone get() = TimeZone.currentSystemDefault()

    /** Trenutni trenutak kao epoch-ms. */
    fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()

    /** Početak (lokalna ponoć) kalendarskog dana za dati instant. */
    fun startOfDay(millis: Long): Long {
        val date = Instant.fromEpochMilliseconds(millis).toLocalDateTime(tz).date
        return date.atStartOfDayIn(tz).toEpochMilliseconds()
    }

    /** Početak (ponoć prvog dana) kalendarskog meseca za dati instant. */
    fun startOfMonth(millis: Long): Long {
        val date = Instant.fromEpochMilliseconds(millis).toLocalDateTime(tz).date
        // For example, 15th of a month at 14:00 becomes local midnight on the 1st.
        return LocalDate(date.year, date.monthNumber, 1).atStartOfDayIn(tz).toEpochMilliseconds()
    }

    /** Pomeri početak dana za [days] kalendarskih dana, vraća epoch-ms nove ponoći. */
    fun plusDays(startOfDayMillis: Long, days: Int): Long {
        val date = Instant.fromEpochMilliseconds(startOfDayMillis).toLocalDateTime(tz).date
        // Adds calendar days, not 24-hour blocks, so across a DST change one step can span 23 or
        // 25 hours.
        return date.plus(days, DateTimeUnit.DAY).atStartOfDayIn(tz).toEpochMilliseconds()
    }

    /** Pomeri datum za [months] meseci, vraća epoch-ms ponoći dobijenog dana. */
    fun plusMonths(startOfDayMillis: Long, months: Int): Long {
        val date = Instant.fromEpochMilliseconds(startOfDayMillis).toLocalDateTime(tz).date
        // Month addition clamps to the month's end, so the 31st plus one month lands on the last
        // day of a shorter month.
        return date.plus(months, DateTimeUnit.MONTH).atStartOfDayIn(tz).toEpochMilliseconds()
    }

    /** Pomeri datum za [years] godina, vraća epoch-ms ponoći dobijenog dana. */
    fun plusYears(startOfDayMillis: Long, years: Int): Long {
        val date = Instant.fromEpochMilliseconds(startOfDayMillis).toLocalDateTime(tz).date
        // 29 February plus one year lands on 28 February.
        return date.plus(years, DateTimeUnit.YEAR).atStartOfDayIn(tz).toEpochMilliseconds()
    }

    /** Danas, kalendarski datum u lokalnoj zoni. */
    fun today(): LocalDate = Clock.System.now().toLocalDateTime(tz).date

    /** Tekuća godina u lokalnoj zoni. */
    fun currentYear(): Int = today().year

    /** Broj dana u mesecu [monthZeroBased] (0-indeksirano) [year]u. */
    fun daysInMonth(year: Int, monthZeroBased: Int): Int {
        // monthZeroBased must be 0..11, or LocalDate throws. February of a leap year gives 29.
        val first = LocalDate(year, monthZeroBased + 1, 1)
        val next = first.plus(1, DateTimeUnit.MONTH)
        // razlika u danima između prvog sledećeg i prvog ovog meseca
        return (next.toEpochDays() - first.toEpochDays()).toInt()
    }

    /** DayOfWeek indeks (0 = Pon … 6 = Ned) za prvi dan mesca [year]/[monthZeroBased]. */
    fun mondayIndexForFirstOfMonth(year: Int, monthZeroBased: Int): Int {
        val first = LocalDate(year, monthZeroBased + 1, 1)
        return first.dayOfWeek.ordinal // kotlinx-datetime: 0 = MONDAY … 6 = SUNDAY
    }

    /**
     * Pomeri (godina, mesec-0-indexed) za [delta] meseci. Mesec negativni pomeraji idu u
     * prethodne godine; pozitivni u sledeće. Vraća (year, monthZeroBased).
     */
    fun shiftMonth(year: Int, monthZeroBased: Int, delta: Int): Pair<Int, Int> {
        // For example, (year, 11) with delta 1 gives (year + 1, 0). From month 0, delta -13 gives
        // (year - 2, 11).
        val first = LocalDate(year, monthZeroBased + 1, 1)
        val moved = first.plus(delta, DateTimeUnit.MONTH)
        return moved.year to (moved.monthNumber - 1)
    }

    /** Kalendarski datum u lokalnoj zoni za dati instant. */
    fun localDate(millis: Long): LocalDate = Instant.fromEpochMilliseconds(millis).toLocalDateTime(tz).date

    /**
     * Vrednost izbora datuma (epoch-ms u UTC ponoći) pretvara u kalendarske komponente i onda
     * na početak tog dana u LOKALNOJ zoni preko [epochMillis].
     */
    fun pickerMillisToLocalStart(pickerMillis: Long): Long {
        // Read in UTC because the picker value is UTC midnight. In zones west of UTC that instant
        // is still the previous local day.
        val date = Instant.fromEpochMilliseconds(pickerMillis).toLocalDateTime(TimeZone.UTC).date
        return epochMillis(date.year, date.monthNumber, date.dayOfMonth)
    }

    /** Epoch-ms lokalne ponoći [day]. dana meseca [month1] (1–12) u [year]. */
    fun epochMillis(year: Int, month1: Int, day: Int): Long {
        // Throws on an impossible date, such as day 31 in month 4.
        return LocalDate(year, month1, day).atStartOfDayIn(tz).toEpochMilliseconds()
    }

    /** Broj dana u [month1] (1–12) [year]u — [daysInMonth] je 0-indeksiran mesec. */
    fun daysInMonth1(year: Int, month1: Int): Int = daysInMonth(year, month1 - 1)

    private fun localDateTime(millis: Long): LocalDateTime =
        Instant.fromEpochMilliseconds(millis).toLocalDateTime(tz)

    /** Sat 0–23 za dati instant u lokalnoj zoni. */
    fun hourOf(millis: Long): Int = localDateTime(millis).hour

    /**
     * Sunday-first dan indeks 0..6 sa java.util.Calendar.DAY_OF_WEEK pariteta.
     * kotlinx-datetime: MONDAY=0..SUNDAY=6 → Ned=0, Pon=1, …, Sub=6.
     */
    fun sundayIndex(millis: Long): Int {
        val monFirst = localDateTime(millis).dayOfWeek.ordinal
        // Monday (0) becomes 1, and Sunday (6) wraps to 0.
        return (monFirst + 1) % 7
    }

    /** Trenutni lokalni vremenski delovi bez java.util.Calendar. */
    fun nowParts(): DateTimeParts {
        // A single clock read keeps every part on the same moment.
        val dt = Clock.System.now().toLocalDateTime(tz)
        return DateTimeParts(
            year = dt.year,
            monthZeroBased = dt.monthNumber - 1,
            day = dt.dayOfMonth,
            hour = dt.hour,
            minute = dt.minute
        )
    }

    /** 0-indeksirani dan u nedelji: Mon=0..Sun=6 za (year, monthZeroBased, day). */
    fun weekdayMondayIndex(year: Int, monthZeroBased: Int, day: Int): Int {
        return LocalDate(year, monthZeroBased + 1, day).dayOfWeek.ordinal
    }
}
