package com.dalrolix.app.ui.screens

/**
 * A titled group of call rows; dayKey tells groups apart.
 */
private data class CallDayGroup(
    val dayKey: Long,
    val title: String,
    val items: List<CallLogDisplayData>
)
