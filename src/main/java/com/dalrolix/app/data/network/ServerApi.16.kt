package com.dalrolix.app.data.network

import kotlinx.serialization.Serializable

// Serializable response types of the network API.
@Suppress("unused")
object ServerApi {

    /**
     * Default values let decoding succeed when the server omits a field.
     */
    @Serializable
    data class StatusResponse(
        val status: String = "",
        val phone: String = "",
    )

    @Serializable
    data class SubscriptionSessionResponse(
        val url: String = "",
    )

}
