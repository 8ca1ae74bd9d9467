package com.dalrolix.app.ui.screens

import com.dalrolix.app.data.model.Expense

private data class ExpenseSection(
    val title: String,
    val showTime: Boolean,
    val items: List<Expense>
) {
    /**
     * Items signed 500 and -200 give 300; empty items give 0.
     */
    val total: Long = items.sumOf { it.signedAmount }
}
