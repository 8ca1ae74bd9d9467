package com.dalrolix.app.data.network

import kotlinx.serialization.Serializable

object ServerApi {

    /**
     * Only id and phone are required; any other field missing from the JSON takes its default.
     */
    @Serializable
    data class UserDto(
        val id: String,
        val phone: String,
        val name: String = "",
        val avatarIndex: Int = 0,
        val preset: String = "NONE",
        val subscriptionEnd: Long = 0
    )

    @Serializable
    data class UpdateProfileBody(
        val name: String,
        val avatarIndex: Int,
        val preset: String
    )

}
