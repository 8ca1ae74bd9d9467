package com.dalrolix.app.ui.theme

/**
 * One entry of a sort picker: the key the caller maps back to its sort mode, and the shown label.
 */
data class AppSortOption(
    val key: String,
    val label: String,
)
