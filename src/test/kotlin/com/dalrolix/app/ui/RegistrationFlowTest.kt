/*
 * Drives the English onboarding of a fresh install against StubServer, from the splash screen to
 * the tabs. The init block starts the server and installs the device providers before the rule
 * launches MainActivity. waitFor polls up to 15 seconds for a matching node and then returns it,
 * and reachCodeStep walks Welcome and Phone to the code step, where the field holds the code the
 * server sent. One test registers and checks local and server state plus the first sync, while the
 * other sends a wrong code and expects to stay unregistered.
 */
package com.dalrolix.app.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dalrolix.app.MainActivity
import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.model.AppPreset
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.network.ServerApi
import com.dalrolix.app.data.repository.AppRepository
import com.dalrolix.app.stubs.DeviceProviders
import com.dalrolix.app.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistrationFlowTest {
    init {
        StubServer.startForApp()
        DeviceProviders.install()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * onNode fails if more than one node matches, so each matcher must pick out a single node.
     */
    private fun waitFor(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        rule.waitUntil(15_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(matcher)
    }

    private fun waitForText(text: String) = waitFor(hasText(text))

    /** From the splash through Welcome and Phone to the Code step with the code the server sent. */
    private fun reachCodeStep(phone: String) {
        waitForText("Start").performClick()
        // The phone step has just one text input.
        rule.onNode(hasSetTextAction()).performTextInput(phone)
        rule.onNodeWithText("Get code").performClick()
        waitForText("Confirm")
    }

    @Test
    fun registersWithTheServerCodeAndLandsOnTheTabs() {
        // Added before registration so the test can check that the first sync pushes data kept on
        // the device.
        val local = AppRepository.instance.addClient(Client(name = "Local client", phone = "+79005550101"))
        reachCodeStep("9001112233")
        // The code field is already filled with the sent code, so confirming at once must succeed.
        rule.onNodeWithText("Confirm").performClick()
        waitForText("What is your name?")
        rule.onNode(hasSetTextAction()).performTextInput("Ivan")
        rule.onNodeWithText("Next").performClick()
        // The avatar labelled 3 is stored as index 2, as asserted below.
        rule.onNodeWithContentDescription("avatar 3").performClick()
        rule.onNodeWithText("Next").performClick()
        // This choice is stored as AppPreset.REPAIR and reaches the server as "REPAIR".
        rule.onNodeWithText("Appliance repair").performClick()
        rule.onNodeWithText("Enter").performClick()

        // Signed in, on the Profile tab.
        waitForText("Profile")
        assertTrue(ServerApi.isAuthorized)
        assertTrue(AppPreferences.isRegistrationComplete())
        assertEquals("Ivan", AppPreferences.loadUserProfile().name)
        assertEquals(2, AppPreferences.loadUserProfile().avatarIndex)
        assertEquals(AppPreset.REPAIR, AppPreferences.loadPreset())
        // The account on the server holds the same choices.
        val me = (runBlocking { ServerApi.fetchMe() } as ServerApi.ApiResult.Ok).value
        assertEquals(Triple("Ivan", 2, "REPAIR"), Triple(me.name, me.avatarIndex, me.preset))
        // The first sync pushed the client kept on the device before registration.
        rule.waitUntil(15_000) {
            val pulled = runBlocking { ServerApi.pullSync() }
            pulled is ServerApi.ApiResult.Ok && pulled.value.clients.any { it.id == local.id }
        }
        for (tab in listOf("Orders", "Contacts", "Settings", "Profile")) {
            rule.onNodeWithContentDescription(tab).performClick()
            // Each tab must show its own title after being chosen.
            waitForText(tab)
        }
        // With cash movement on (the default profile layout) "+" opens the three-action chooser.
        rule.onNodeWithContentDescription("Add").performClick()
        waitForText("Cash movement")
        rule.onNodeWithText("New order").performClick()
        // The chooser also shows "New order", so it must be gone before the wait below can only
        // find the new order screen.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Cash movement")).fetchSemanticsNodes().isEmpty() }
        waitForText("New order")
    }

    @Test
    fun refusedCodeShowsTheErrorAndStaysOnTheCodeStep() {
        reachCodeStep("9002223344")
        val codeField = rule.onNode(hasSetTextAction())
        // The field holds the code the server sent; every digit moved by one is a code it did not send.
        val sent = codeField.fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        codeField.performTextClearance()
        // Each digit goes up by one with wrap-around, so the typed code never equals the one sent.
        codeField.performTextInput(sent.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        rule.onNodeWithText("Confirm").performClick()
        waitForText("Wrong code")
        // Confirm is still on screen, so the flow has stayed on the code step.
        rule.onNodeWithText("Confirm").assertExists()
        assertFalse(ServerApi.isAuthorized)
        assertFalse(AppPreferences.isRegistrationComplete())
    }
}
