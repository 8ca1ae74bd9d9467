package com.dalrolix.app.ui.theme

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

/**
 * Suspends; waits 80 ms after focus, then asks to scroll the requester into view.
 */
private suspend fun bringIntoViewAfterFocus(requester: BringIntoViewRequester) {
    // Короткая пауза перед прокруткой к элементу
    delay(80)
    requester.bringIntoView()
}
