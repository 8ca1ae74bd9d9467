package com.dalrolix.app.data.network

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so any other key missing from a payload decodes to its default; items,
 * extraFields and attachments stay strings defaulting to "[]".
 */
object ServerApi {

    // ---- DTO ----

    @Serializable data class OrderDto(
        val id: String, val clientId: String? = null, val clientName: String = "",
        val clientPhone: String = "", val address: String = "", val equipmentModel: String = "",
        val title: String = "", val description: String = "", val scheduledDate: String = "",
        val scheduledTime: String = "", val status: String = "NEW",
        val items: String = "[]", val laborFee: Long = 0L,
        val reminderFrequency: Long = 1L, val warranty: String = "",
        val extraFields: String = "[]", val attachments: String = "[]",
        val amountPaid: Long = 0L, val createdAt: Long = 0L, val completedAt: Long = 0L
    )

    /**
     * isIncome is a Long rather than a Boolean, defaulting to 0.
     */
    @Serializable data class ExpenseDto(
        val id: String, val amount: Long = 0L, val note: String = "",
        val createdAt: Long = 0L, val isIncome: Long = 0L
    )

}
