package com.dalrolix.app.data.model

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Маска национального номера: первые 10 цифр → «XXX XXX-XX-XX».
 */
object NationalPhoneMask : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        // Only the first 10 characters are shown; any longer input is cut from the display.
        val digits = text.text.take(10)

        // Форматируем массив цифр
        val out = buildString {
            digits.forEachIndexed { i, c ->
                append(c)
                // Separators follow digit indices 2, 5 and 7: "1234567890" → "123 456-78-90".
                when (i) {             // вставляем разделители по ходу печати
                    2 -> append(' ')   // XXX _
                    5 -> append('-')   // XXX-
                    7 -> append('-')   // XX-
                }
            }
        }

        // Отображение позиции курсора между исходными цифрами и форматированным текстом.
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                val d = offset.coerceIn(0, digits.length)
                // Counts separators before the cursor: 4 digits → offset 5, 9 digits → offset 12.
                val separators = when {
                    d <= 3 -> 0     //   0.. 3 цифры — как есть
                    d <= 6 -> 1     //   4.. 6 — после первого пробела
                    d <= 8 -> 2     //   7.. 8 — ещё первый дефис
                    else   -> 3     //  9..10 — ещё второй дефис
                }
                // Keeps the result within the formatted text when fewer than 10 digits are typed.
                return (d + separators).coerceAtMost(out.length)
            }

            override fun transformedToOriginal(offset: Int): Int {
                val t = offset.coerceIn(0, out.length)
                // Counts separators before the cursor, e.g. offset 8 after "123 456-" → 6 digits.
                val separators = when {
                    t <= 3  -> 0
                    t <= 7  -> 1
                    t <= 10 -> 2
                    else    -> 3
                }
                return (t - separators).coerceIn(0, digits.length)
            }
        }

        return TransformedText(AnnotatedString(out), mapping)
    }
}
