/*
 * Runs the Profile dashboard and profile editor under Robolectric against StubServer. The init
 * block starts the server before the rule launches MainActivity. show then swaps the activity's
 * content for just the screen under test. signIn opens a server session with the code the server
 * returns, which the editor tests need before their saves can reach the account. showEditor
 * records what onSave receives and hands back a getter, so a test can check the saved profile
 * after the UI has fired its callback.
 */
package com.dalrolix.app.profile

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalrolix.app.MainActivity
import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.UserProfile
import com.dalrolix.app.data.network.ServerApi
import com.dalrolix.app.data.repository.AppRepository
import com.dalrolix.app.data.util.Calendars
import com.dalrolix.app.platform.AppSettings
import com.dalrolix.app.stubs.StubServer
import com.dalrolix.app.ui.screens.ProfileEditorScreen
import com.dalrolix.app.ui.screens.ProfileScreen
import com.dalrolix.app.ui.screens.checkAndNotifyAllAchievements
import com.dalrolix.app.ui.theme.MyProfileTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ProfileTabTest {
    /**
     * Runs when each test instance is built, which comes before the rule launches the activity, so
     * the server is up when the app first calls it.
     */
    init {
        StubServer.startForApp()
        // Robolectric creates a manifest provider only when its authority is first resolved; the
        // Compose resources reader needs its context provider before the first avatar is drawn.
        RuntimeEnvironment.getApplication().contentResolver
            .acquireContentProviderClient("com.dalrolix.app.resources.AndroidContextProvider")?.close()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun show(content: @Composable () -> Unit) {
        // setContent must run on the activity's UI thread. waitForIdle then lets the first
        // composition settle before the test looks for nodes.
        rule.activity.runOnUiThread { rule.activity.setContent { MyProfileTheme { content() } } }
        rule.waitForIdle()
    }

    /** Signs in to the server stand-in with the code it hands back. */
    private fun signIn(digits: String) = runBlocking {
        // The cast fails the test at once if the server refuses to send a code, and devCode!!
        // requires the server to return the code it sent.
        val sent = ServerApi.requestCode(digits) as ServerApi.ApiResult.Ok
        ServerApi.verifyCode(digits, sent.value.devCode!!, "Иван", 0, null)
        assertTrue(ServerApi.isAuthorized)
    }

    /**
     * saved is set later by the UI callback, so the lambda reads it when called. It stays null
     * until onSave fires, and onSave also stores the profile the way the app does.
     */
    private fun showEditor(profile: UserProfile, onSignOut: () -> Unit = {}): () -> UserProfile? {
        var saved: UserProfile? = null
        show {
            ProfileEditorScreen(profile, AppLanguage.RU, onClose = {}, onSave = { saved = it; AppPreferences.saveUserProfile(it) }, onSignOut = onSignOut)
        }
        return { saved }
    }

    /**
     * Scrolls first so nodes below the fold of the screen can still be clicked.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun dashboardShowsTheFiguresOfTheChosenPeriod() {
        val now = Calendars.nowMillis()
        val orders = listOf(
            Order(clientName = "Анна", clientPhone = "", title = "Котёл", laborFee = 100_000, amountPaid = 100_000, createdAt = now),
            Order(clientName = "Олег", clientPhone = "", title = "Кран", laborFee = 50_000, amountPaid = 50_000, createdAt = now - 20 * 86_400_000L),
        )
        // The default view totals both paid orders, 1 000 + 500 = 1 500 ₽, while the order from 20
        // days ago is outside a week.
        show { ProfileScreen(orders = orders) }
        // The figures are worked out off the main thread, which waitForIdle doesn't wait for.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("1 500 ₽")).fetchSemanticsNodes().isNotEmpty() }
        // Checks that 1 000 ₽ is not already on screen, so the next wait proves the period switch
        // changed the figure.
        assertTrue(rule.onAllNodes(hasText("1 000 ₽")).fetchSemanticsNodes().isEmpty())
        click("Неделя")
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("1 000 ₽")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun allAchievementsPostTheNotificationOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // A best streak of 30 is stored so the streak badges count as reached, leaving the two
        // arguments to decide the rest.
        AppSettings.putInt("visit_best_streak", 30)
        // With 99 as the first argument the set is not complete, so nothing is posted yet.
        checkAndNotifyAllAchievements(99, 50)
        assertEquals(0, notifications.size())
        checkAndNotifyAllAchievements(100, 50)
        // The repeated call with the same full counts must not post a second notification.
        checkAndNotifyAllAchievements(100, 50)
        assertEquals(1, notifications.size())
        assertEquals("achievements_channel", notifications.getNotification(91001).channelId)
    }

    @Test fun editedProfileIsStoredAndReachesTheServer() {
        signIn("9001112200")
        val saved = showEditor(UserProfile(name = "Иван", phone = "+79001112200"))
        rule.onNodeWithText("Имя профиля").performTextClearance()
        // The typed name is longer than what is saved; the assertion below expects only "Мастер
        // Сергей" to come through.
        rule.onNodeWithText("Имя профиля").performTextInput("Мастер Сергей Петров")
        rule.onNodeWithText("Описание профиля").performTextInput("Ремонт котлов")
        click("Сохранить")
        // Positional fields are the name, the description, avatar index 0 and the phone, which is
        // kept as it was.
        assertEquals(UserProfile("Мастер Сергей", "Ремонт котлов", 0, "+79001112200"), saved())
        assertEquals("Мастер Сергей", AppPreferences.loadUserProfile().name)
        // The server update runs after the local save without blocking, so the test polls the
        // account until the new name shows.
        rule.waitUntil(10_000) {
            val me = runBlocking { ServerApi.fetchMe() }
            me is ServerApi.ApiResult.Ok && me.value.name == "Мастер Сергей"
        }
    }

    @Test fun phoneChangeKeepsTheDialogOnAWrongCodeAndMovesTheAccountWithTheSentOne() {
        signIn("9001112201")
        val saved = showEditor(UserProfile(name = "Иван", phone = "+79001112201"))
        rule.onNodeWithText("Телефон").performTextClearance()
        rule.onNodeWithText("Телефон").performTextInput("9005556677")
        click("Сохранить")
        // The only editable field inside a dialog is the code field of the phone change.
        val codeField = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        fun code() = codeField.fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        // Waits for the dialog and for the server's six-digit code to fill the field.
        rule.waitUntil(10_000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() && code().length == 6 }
        // The stand-in hands the code back as devCode, which fills the field; every digit moved by one is wrong.
        val sent = code()
        codeField.performTextClearance()
        // Each digit goes up by one with wrap-around, so 123459 becomes 234560 and always differs
        // from the sent code.
        codeField.performTextInput(sent.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        rule.onNodeWithText("Подтвердить").performClick()
        // A refused code clears the field, while the dialog title stays on screen and nothing has
        // been saved.
        rule.waitUntil(10_000) { code().isEmpty() }
        rule.onNodeWithText("Смена номера телефона").assertExists()
        assertNull(saved())
        codeField.performTextInput(sent)
        rule.onNodeWithText("Подтвердить").performClick()
        rule.waitUntil(10_000) { saved() != null }
        // The local profile keeps the formatted number, while the server account holds it without
        // spaces or dashes.
        assertEquals("+7 900 555-66-77", saved()!!.phone)
        assertEquals("+79005556677", ServerApi.accountPhone)
    }

    @Test fun signOutAsksFirstThenClearsTheSessionAndKeepsTheData() {
        signIn("9001112202")
        AppPreferences.saveRegistrationComplete()
        val kept = AppRepository.instance.orders.value.size
        showEditor(UserProfile(name = "Иван"), onSignOut = { ServerApi.signOut(); AppPreferences.clearRegistration() })
        click("Выйти из аккаунта")
        // The first tap only opens the confirmation, so the session must still be open.
        assertTrue(ServerApi.isAuthorized)
        rule.onNodeWithText("Выйти").performClick()
        assertFalse(ServerApi.isAuthorized)
        assertFalse(AppPreferences.isRegistrationComplete())
        // Signing out leaves the locally held orders untouched.
        assertEquals(kept, AppRepository.instance.orders.value.size)
    }
}
