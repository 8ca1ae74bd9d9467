package com.dalrolix.app.data.network

import kotlinx.serialization.Serializable

object ServerApi {
    /**
     * Only id is required when decoding; other missing fields take these defaults. items,
     * extraFields and attachments carry JSON text, so they need a second decode to become lists.
     */
    @Serializable
    data class OrderDto(
        val id: String,
        val clientId: String? = null,
        val clientName: String = "",
        val clientPhone: String = "",
        val address: String = "",
        val equipmentModel: String = "",
        val title: String = "",
        val description: String = "",
        val scheduledDate: String = "",
        val scheduledTime: String = "",
        val status: String = "NEW",
        val items: String = "[]",      // JSON string of list
        val laborFee: Long = 0,
        val reminderFrequency: Long = 1,
        val warranty: String = "",
        val extraFields: String = "[]",  // JSON string of list
        val attachments: String = "[]",  // JSON string of list
        val amountPaid: Long = 0,
        val createdAt: Long = 0L,
        val completedAt: Long = 0L
    )

}
