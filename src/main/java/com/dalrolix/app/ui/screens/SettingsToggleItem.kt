package com.dalrolix.app.ui.screens

/**
 * Equality includes the onChange lambda, so items built with different lambda instances differ.
 */
private data class SettingsToggleItem(
    val title: String,
    val checked: Boolean,
    val onChange: (Boolean) -> Unit
)
