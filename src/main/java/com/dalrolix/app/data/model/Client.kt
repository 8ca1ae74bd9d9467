/*
 * Holds a client record whose address, equipment, notes and extra fields default to empty.
 */
package com.dalrolix.app.data.model

import com.dalrolix.app.data.util.Calendars
import com.dalrolix.app.platform.newId

data class Client(
    val id: String = newId(),
    val name: String,
    val phone: String,
    val address: String = "",
    val equipmentModel: String = "",
    val notes: String = "",
    val extraFields: List<OrderExtraField> = emptyList(),
    val createdAt: Long = Calendars.nowMillis()
) {
    /**
     * Derived from phone at construction, and equals ignores it.
     */
    val cleanPhone: String = phone.toCleanPhone()
}
