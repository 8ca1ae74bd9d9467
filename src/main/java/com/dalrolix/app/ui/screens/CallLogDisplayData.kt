package com.dalrolix.app.ui.screens

import com.dalrolix.app.data.model.CallEntry

/**
 * repeatCount defaults to 1, so a single call counts itself.
 */
private data class CallLogDisplayData(
    val call: CallEntry,
    val displayName: String,
    val timeLabel: String,
    val matchedName: String?,
    val isSavedContact: Boolean,
    val repeatCount: Int = 1
)
