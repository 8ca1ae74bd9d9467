/*
 * Checks that the app opens on the splash over the registration screen and leaves it once the
 * splash time has passed, with the Compose clock paused and moved forward by hand.
 */
package com.dalrolix.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.dalrolix.app.platform.PlatformFeatures
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheSplashThenLeavesIt() {
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeByFrame()
        // The splash's title stands over the registration screen's own.
        rule.onAllNodesWithText("Delovi").assertCountEquals(2)
        // This moves one second past the splash duration on the paused clock, after which only the
        // registration screen's title is left.
        rule.mainClock.advanceTimeBy(PlatformFeatures.splashDurationMs + 1_000)
        rule.onAllNodesWithText("Delovi").assertCountEquals(1)
    }
}
