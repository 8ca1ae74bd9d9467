package com.dalrolix.app.ui.screens

import com.dalrolix.app.data.model.Expense

/**
 * Three totals sit beside four lists, each holding one time bucket.
 */
private data class ExpenseSnapshot(
    val incomeTotal: Long,
    val expenseTotal: Long,
    val netTotal: Long,
    val today: List<Expense>,
    val yesterday: List<Expense>,
    val thisMonth: List<Expense>,
    val earlier: List<Expense>
)
