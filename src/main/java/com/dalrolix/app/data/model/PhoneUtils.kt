package com.dalrolix.app.data.model

/** Убирает форматирование, оставляет только цифры. С "+7" или "8" в начале приводит к 11-значному виду "7XXXXXXXXXX". */
fun String.toCleanPhone(): String {
    val raw = filter { it in '0'..'9' }
    if (raw.isEmpty()) return ""
    return when {
        // An 11-digit number starting with 8 or 7 becomes "7" plus the last ten, e.g. "8 916
        // 123-45-67" gives "79161234567".
        raw.length == 11 && (raw[0] == '7' || raw[0] == '8') -> "7" + raw.substring(1)
        // Ten digits get "7" prepended; any other length is returned as bare digits.
        raw.length == 10 -> "7" + raw
        else -> raw
    }
}

/** Оставляет только цифры и обрезает до локального российского номера в 10 цифр без кода страны. */
fun String.toNationalPhoneDigits(): String =
    filter(Char::isDigit).let { digits ->
        when {
            // The leading 7 or 8 is dropped only from 11+ digits, so a 10-digit number keeps it.
            digits.length >= 11 && (digits[0] == '7' || digits[0] == '8') -> digits.substring(1).take(10)
            else -> digits.take(10)
        }
    }

/** Приводит сохранённый номер к короткому формату +7 XXX XXX-XX-XX. Пустой номер даёт пустую строку, неполный форматируется частично. */
fun String.toDisplayPhone(): String {
    val digits = toNationalPhoneDigits()
    if (digits.isEmpty()) return ""
    return buildString(8 + digits.length) {
        append("+7")
        appendPhoneChunk(digits, 0, 3, ' ')
        appendPhoneChunk(digits, 3, 6, ' ')
        appendPhoneChunk(digits, 6, 8, '-')
        appendPhoneChunk(digits, 8, 10, '-')
    }
}

private fun StringBuilder.appendPhoneChunk(
    digits: String,
    start: Int,
    endExclusive: Int,
    prefix: Char
) {
    // Chunks past the end are skipped, so "91612" gives "+7 916 12".
    if (start >= digits.length) return
    append(prefix)
    append(digits, start, minOf(endExclusive, digits.length))
}
