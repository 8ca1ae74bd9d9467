/*
 * Groups sort options under one title, which is how AppSortPickerDialog lists them.
 */
package com.dalrolix.app.ui.theme

data class AppSortGroup(
    val title: String,
    val options: List<AppSortOption>,
)
