/*
 * Holds one service order as plain values: money amounts are Long, the schedule is a pair of date
 * and time strings, and items, extra fields and attachments are each kept as one String.
 */
package com.dalrolix.app.db

/**
 * As a data class, equality compares all twenty fields, so two copies with the same id but
 * different status are unequal.
 */
data class Order(
    val id: String,
    val client_id: String?,          // 綁定的客戶 ID（null=未綁定）
    val client_name: String,
    val client_phone: String,
    val address: String,
    val equipment_model: String,
    val title: String,
    val description: String,         // 問題描述
    val scheduled_date: String,
    val scheduled_time: String,
    val status: String,
    val items: String,
    val labor_fee: Long,             // 工錢
    val reminder_frequency: Long,    // 提醒頻率
    val warranty: String,            // 保固期間
    val extra_fields: String,
    val attachments: String,
    val amount_paid: Long,           // 已收金額
    val created_at: Long,
    val completed_at: Long
)
