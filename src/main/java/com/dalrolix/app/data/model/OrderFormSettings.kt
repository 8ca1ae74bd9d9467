package com.dalrolix.app.data.model

/**
 * Какие секции видны в форме заказа. По умолчанию включено всё, кроме оборудования.
 */
data class OrderFormSettings(
    val client: Boolean = true,
    val comment: Boolean = true,
    val address: Boolean = true,
    val labor: Boolean = true,
    val materials: Boolean = true,
    val reminders: Boolean = true,
    val warranty: Boolean = true,
    val equipment: Boolean = false,
    val scheduledDate: Boolean = true,
    val attachments: Boolean = true,
    val customFields: List<CustomOrderField> = emptyList(),
)
