/*
 * Holds one call record, defaulting the id, the current timestamp and a zero duration.
 */
package com.dalrolix.app.data.model

import com.dalrolix.app.data.util.Calendars
import com.dalrolix.app.platform.newId

data class CallEntry(
    val id: String = newId(),
    val phone: String,
    val name: String? = null,
    val type: CallType,
    val timestamp: Long = Calendars.nowMillis(),
    val durationSeconds: Int = 0
) {
    /**
     * Declared in the body, so equals and hashCode ignore it.
     */
    val cleanPhone: String = phone.toCleanPhone()
}
