/*
 * Waits 1.8 seconds, then sets the passed trigger flag to false; if the calling coroutine is
 * cancelled during the wait, the flag is left unchanged.
 */
package com.dalrolix.app.ui.dialogs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideFloatingMoneyAnimAfterDelay(triggerFloatingMoneyAnim: MutableState<Boolean>) {
    delay(1800L)
    triggerFloatingMoneyAnim.value = false
}
