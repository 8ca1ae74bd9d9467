package com.dalrolix.app.data.model

import com.dalrolix.app.data.util.Calendars
import com.dalrolix.app.platform.newId

/**
 * signedAmount is computed from amount and isIncome at construction, so copy() with either changed
 * recomputes it.
 */
data class Expense(
    val id: String = newId(),
    /** Сумма в копейках. */
    val amount: Long,
    val note: String = "",
    val createdAt: Long = Calendars.nowMillis(),
    /** true — доход (плюс к балансу), false — расход (минус). */
    val isIncome: Boolean = false,
) {
    /** Со знаком: доход + к балансу, расход − к балансу. */
    val signedAmount: Long = if (isIncome) amount else -amount
}
