package com.dalrolix.app.ui.screens

import androidx.compose.foundation.ScrollState

/** Прокручивает контент к самому концу. */
private suspend fun scrollToEnd(scrollState: ScrollState) {
    // Jumps without animation. maxValue is read once, so content that grows later is not followed.
    scrollState.scrollTo(scrollState.maxValue)
}
