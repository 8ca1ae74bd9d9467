/*
 * A named order field with a generated id, enabled by default.
 */
package com.dalrolix.app.data.model

import com.dalrolix.app.platform.newId

data class CustomOrderField(
    val id: String = newId(),
    val name: String,
    val enabled: Boolean = true
)
