package com.dalrolix.app.data.network

import kotlinx.serialization.Serializable

object ServerApi {

    /**
     * Every field has a default, so order JSON with missing keys still decodes.
     */
    @Serializable
    data class OrderDto(
        val id: String? = null,
        val orderNumber: String? = null,
        val status: String = "new",
        val date: String = "",
        val time: String? = null,
        val category: String = "",
        val name: String = "",
        val phone: String = "",
        val address: String = "",
        val problem: String? = null,
        val price: Double? = null,
        val filledByMasterId: String? = null,
        val createdAt: String? = null,
        val updatedAt: String? = null
    )

    @Serializable
    data class RequestCodeBody(
        val phone: String,
        val purpose: String = "register",
    )

    /**
     * Numeric fields are strings; when absent they default to "600" and "6", so a response
     * carrying only status still decodes.
     */
    @Serializable
    data class RequestCodeResponse(
        val status: String = "",
        val ttlSeconds: String = "600",
        val codeLength: String = "6",
        val devCode: String? = null,
    ) {
        // Parsed code length clamped to 4..8; falls back to 6 when not a number.
        val codeLengthInt: Int get() = codeLength.toIntOrNull()?.coerceIn(4, 8) ?: 6
    }

}
