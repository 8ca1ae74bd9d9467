package com.dalrolix.app.ui.screens

/**
 * All three fields are Long, so a positional call can swap them without a compile error.
 */
private data class ExpenseTimeBounds(
    val todayStart: Long,
    val yesterdayStart: Long,
    val monthStart: Long
)
