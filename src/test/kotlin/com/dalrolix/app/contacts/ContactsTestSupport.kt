package com.dalrolix.app.contacts

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.dalrolix.app.MainActivity
import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.repository.AppRepository
import com.dalrolix.app.stubs.DeviceProviders
import com.dalrolix.app.ui.theme.MyProfileTheme
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

internal typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

internal val repo: AppRepository get() = AppRepository.instance

/** Replaces the activity's content with [content] in the app theme. */
internal fun AppRule.show(content: @Composable () -> Unit) {
    activity.runOnUiThread { activity.setContent { MyProfileTheme { content() } } }
    waitForIdle()
}

/**
 * The app as a registered user opens it, on a phone whose address book and call log are the
 * device stand-in's, filled by [seed] before the activity starts.
 */
internal class RegisteredApp(seed: () -> Unit = {}) {
    val compose: AppRule = createAndroidComposeRule<MainActivity>()
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            AppPreferences.saveRegistrationComplete()
            AppPreferences.saveLanguage(AppLanguage.RU)
            // Robolectric creates a manifest provider only when its authority is first resolved; the
            // Compose resources reader needs its context provider created before the first image.
            RuntimeEnvironment.getApplication().contentResolver
                .acquireContentProviderClient("com.dalrolix.app.resources.AndroidContextProvider")?.close()
            DeviceProviders.install()
            seed()
        }
    }).around(compose)

    /** Waits out the splash until the bottom bar's create button is there. */
    fun awaitMain() = until(20_000) {
        compose.onAllNodesWithContentDescription("Добавить").fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for [condition], running what other threads post to the main thread meanwhile. */
    fun until(timeoutMillis: Long = 5_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    fun await(text: String) = until { shown(text) }

    /** The navigation gate lets one screen open per 700 ms of real time. */
    fun passGate() = Thread.sleep(750)
}
