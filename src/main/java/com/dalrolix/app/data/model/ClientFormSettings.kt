/*
 * Client form switches for address and notes, both on by default, plus custom fields.
 */
package com.dalrolix.app.data.model

data class ClientFormSettings(
    val address: Boolean = true,
    val notes: Boolean = true,
    val customFields: List<CustomOrderField> = emptyList()
)
