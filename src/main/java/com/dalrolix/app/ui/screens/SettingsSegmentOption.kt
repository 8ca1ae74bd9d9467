package com.dalrolix.app.ui.screens

/**
 * Equality includes the onClick lambda, which compares by instance, alongside label and selected.
 */
private data class SettingsSegmentOption(
    val label: String,
    val selected: Boolean,
    val onClick: () -> Unit
)
