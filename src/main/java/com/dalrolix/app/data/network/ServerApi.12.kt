package com.dalrolix.app.data.network

import kotlinx.serialization.Serializable

object ServerApi {

    /**
     * Only id is required; absent fields take these defaults, extraFields an empty JSON array
     * string.
     */
    @Serializable
    data class ClientDto(
        val id: String,
        val name: String = "",
        val phone: String = "",
        val address: String = "",
        val equipmentModel: String = "",
        val notes: String = "",
        val extraFields: String = "[]",
        val createdAt: Long = 0L
    )

    @Serializable
    data class ErrorResponse(
        val error: String = ""
    )
}
