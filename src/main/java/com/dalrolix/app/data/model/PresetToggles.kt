/*
 * Holds eight boolean switches for a preset, each defaulting to true, so PresetToggles() with no
 * arguments enables every one.
 */
package com.dalrolix.app.data.model

data class PresetToggles(
    val client: Boolean = true,
    val comment: Boolean = true,
    val warranty: Boolean = true,
    val scheduledDate: Boolean = true,
    val materials: Boolean = true,
    val attachments: Boolean = true,
    val clientAddress: Boolean = true,
    val clientNotes: Boolean = true
)
