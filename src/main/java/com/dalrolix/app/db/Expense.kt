package com.dalrolix.app.db

/**
 * Amounts are whole Long units; is_income is a Long flag, not a Boolean.
 */
data class Expense(
    val id: String,
    val amount: Long,       // 金額
    val note: String,       // 備註
    val created_at: Long,   // 時間
    val is_income: Long     // 0=支出, 1=收入
)
