/*
 * Drives the Settings tab of a registered Russian-language user signed in to StubServer. The rule
 * chain does all setup before the compose rule launches MainActivity, so the app opens on its
 * tabs. Tests navigate by visible text and content descriptions, then check what was stored
 * through AppPreferences and, for synced data, what the server returns from pullSync. Appearance
 * changes go through tapAppearance, which waits until the overlay that applies them has gone.
 */
package com.dalrolix.app.settings

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dalrolix.app.MainActivity
import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.AppPreset
import com.dalrolix.app.data.model.AppTheme
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.text
import com.dalrolix.app.data.network.ServerApi
import com.dalrolix.app.data.repository.AppRepository
import com.dalrolix.app.stubs.DeviceProviders
import com.dalrolix.app.stubs.StubServer
import com.dalrolix.app.ui.theme.stringSystemPresetToast
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J35–J39: the Settings tab of a registered user signed in to the server stand-in, in Russian. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SettingsTest {
    /**
     * Not a rule on its own: the chain below wraps it so the activity starts only after before()
     * has run.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            StubServer.startForApp()
            // Robolectric creates a manifest provider only when its authority is first resolved;
            // the Compose resources reader needs its context before the first avatar is drawn.
            RuntimeEnvironment.getApplication().contentResolver
                .acquireContentProviderClient("com.dalrolix.app.resources.AndroidContextProvider")?.close()
            // Setup order matters: every value saved here must be in place before the activity
            // reads it on launch.
            DeviceProviders.install()
            AppPreferences.saveRegistrationComplete()
            AppPreferences.saveLanguage(AppLanguage.RU)
            val sent = runBlocking { ServerApi.requestCode("9001234567") } as ServerApi.ApiResult.Ok
            // Signs in with the code the server returned, so the app starts with an open session.
            runBlocking { ServerApi.verifyCode("9001234567", sent.value.devCode!!, "Иван", 0, null) }
        }
    }).around(compose)

    /**
     * Returns false instead of failing, which makes it usable inside waitUntil.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String, scroll: Boolean = true) {
        // Callers pass scroll = false for the nodes of the preset steps.
        compose.onNodeWithText(text).let { if (scroll) it.performScrollTo() else it }.performClick()
        compose.waitForIdle()
    }

    /** Taps an appearance choice and waits out the overlay that applies it. */
    private fun tapAppearance(text: String) {
        tap(text)
        // Checks the overlay label in both languages because one of the taps switches the
        // language.
        compose.waitUntil(5_000) { !shown("Применяем настройки") && !shown("Applying settings") }
    }

    private fun openSettings() {
        // The Add button appears only once the tabs are showing, which can take long on first
        // start.
        compose.waitUntil(20_000) {
            compose.onAllNodesWithContentDescription("Добавить").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Настройки").performClick()
        // The section header is shown in upper case, so the match uses the upper-cased word.
        compose.waitUntil(5_000) { shown("Оформление".uppercase()) }
    }

    /**
     * The cast fails the test if the pull is refused.
     */
    private fun serverClients() =
        (runBlocking { ServerApi.pullSync() } as ServerApi.ApiResult.Ok).value.clients

    @Test fun appearanceIsSavedAndApplied() {
        openSettings()
        tapAppearance("Светлая")
        // After this tap the labels are English, so the next choice is found by its English text.
        tapAppearance("English")
        // One tap turns animations off, as the assertion below expects.
        tapAppearance("Animations")
        // The tabs relabel at once, and the choices are stored for the next start.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Orders").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(AppTheme.LIGHT, AppPreferences.loadTheme())
        assertEquals(AppLanguage.EN, AppPreferences.loadLanguage())
        assertFalse(AppPreferences.loadAnimationsEnabled())
    }

    @Test fun presetSwitchSetsFormsAndWipesData() {
        openSettings()
        AppRepository.instance.addClient(Client(name = "Анна", phone = "+7 900 111-22-33"))
        // Waits until the client has synced, so the wipe below can be seen on the server too.
        compose.waitUntil(15_000) { serverClients().size == 1 }
        // Takes the second preset in Russian label order, which needs at least two presets.
        val preset = AppPreset.sortedByLabel(AppLanguage.RU)[1]
        val name = preset.label.text(AppLanguage.RU)

        tap("Готовые пресеты")
        tap(name, scroll = false)
        tap("Продолжить", scroll = false)
        tap("Применить", scroll = false)

        assertTrue(shown(stringSystemPresetToast(name, AppLanguage.RU)))
        assertEquals(preset, AppPreferences.loadPreset())
        // Field names are stored cut to 20 characters, so the expected list applies the same cut.
        assertEquals(preset.orderFields.map { it.ru.take(20) }, AppPreferences.loadOrderFormSettings().customFields.map { it.name })
        assertEquals(preset.clientFields.map { it.ru.take(20) }, AppPreferences.loadClientFormSettings().customFields.map { it.name })
        assertTrue(AppRepository.instance.clients.value.isEmpty())
        // The local wipe must sync to the server as an empty client list.
        compose.waitUntil(15_000) { serverClients().isEmpty() }
    }

    @Test fun formFieldsAndDashboardBlocksAreSaved() {
        openSettings()
        tap("Поля заказа")
        tap("Оборудование")
        tap("Поля заказа")
        tap("Поля клиента")
        // The new client field is named in the input labelled "Название" and added with the button
        // below.
        compose.onNodeWithText("Название").performScrollTo().performTextInput("Этаж")
        tap("Добавить поле")
        tap("Блоки профиля")
        // Switching off the lifetime card in profile blocks is checked below in preferences and on
        // the Profile tab.
        tap("Итоги за всё время")

        assertTrue(AppPreferences.loadOrderFormSettings().equipment)
        assertEquals(listOf("Этаж"), AppPreferences.loadClientFormSettings().customFields.map { it.name })
        assertFalse(AppPreferences.loadProfileLayoutSettings().lifetimeSummary)
        // The profile tab drops the card that was switched off.
        compose.onNodeWithContentDescription("Профиль").performClick()
        compose.waitForIdle()
        assertFalse(shown("За всё время"))
    }

    @Test fun subscriptionRowOpensTheServersPage() {
        openSettings()
        tap("Оформить на сайте")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The view intent is started without blocking, so the test polls until an activity start
        // is recorded.
        compose.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        val intent = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The link targets the local StubServer port and carries a session query parameter.
        assertTrue(intent.dataString!!.startsWith("https://localhost:${StubServer.port}/subscribe?session="))
    }
}
