/*
 * Stores name, bio, avatar index and phone, defaulting to empty strings and zero.
 */
package com.dalrolix.app.data.model

data class UserProfile(
    val name: String = "",
    val bio: String = "",
    val avatarIndex: Int = 0,
    val phone: String = ""
)
