package com.dalrolix.app.data.network

import kotlinx.serialization.Serializable

/**
 * Groups serializable request bodies; callers may omit VerifyCodeBody fields that have defaults.
 */
object ServerApi {

    // ─── DTOs for auth ────────────────────────────────────────────────────────────

    @Serializable
    data class VerifyCodeBody(
        val phone: String,
        val code: String,
        val name: String = "",
        val avatarIndex: Int = 0,
        val preset: String = "NONE"
    )
}
