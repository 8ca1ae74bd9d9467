package com.dalrolix.app.contacts

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.stubs.DeviceProviders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ClientEditorTest {
    private val app = RegisteredApp()
    @get:Rule val rules = app.chain
    private val ui get() = app.compose

    /** The editor's text fields in form order: name, phone, address, notes. */
    private fun field(index: Int) = ui.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[index]
    /**
     * Returns the stored client whose phone matches exactly as typed, or null once that client is
     * deleted.
     */
    private fun stored(phone: String): Client? = repo.clients.value.firstOrNull { it.phone == phone }

    /** Contacts tab → "+" → "Новый клиент" in the create chooser. */
    private fun openNewClientEditor() {
        app.awaitMain()
        ui.onNodeWithContentDescription("Контакты").performClick()
        ui.onNodeWithContentDescription("Добавить").performClick()
        ui.onNodeWithText("Новый клиент").performClick()
        app.await("Сохранить клиента")
    }

    @Test fun createEditAndDeleteAClient() {
        openNewClientEditor()
        field(0).performTextInput("Вера Котова")
        ui.onNodeWithText("Сохранить клиента").assertIsNotEnabled() // a blank phone keeps it from saving
        field(1).performTextInput("+7 901 555-00-11")
        field(2).performTextInput("Лесная, 5")
        ui.onNodeWithText("Сохранить клиента").performClick()
        app.await("Вера Котова")
        assertEquals("Лесная, 5", stored("+7 901 555-00-11")?.address)
        // Saving also writes the client to the phone's address book, which may land later, so the
        // test polls for it.
        app.until(5_000) { DeviceProviders.contacts().any { it.name == "Вера Котова" && "+7 901 555-00-11" in it.phones } }

        app.passGate()
        ui.onNodeWithText("Вера Котова").performClick()
        app.await("Карточка клиента")
        // Clearing first makes the typed name replace the old one instead of being added to it.
        field(0).performTextClearance()
        field(0).performTextInput("Вера Лисина")
        // Matches this exact text only on a clickable node, leaving out any non-clickable text
        // with the same words.
        ui.onNode(hasText("Сохранить") and hasClickAction()).performClick()
        app.await("Вера Лисина")
        assertEquals("Вера Лисина", stored("+7 901 555-00-11")?.name)
        app.until(5_000) { DeviceProviders.contacts().any { it.name == "Вера Лисина" } }

        app.passGate()
        ui.onNodeWithText("Вера Лисина").performClick()
        app.await("Карточка клиента")
        ui.onNode(hasText("Удалить") and hasClickAction()).performClick()
        app.await("Удалить контакт?")
        // The card's own delete button is still in the tree, so index 1 is the confirm dialog's
        // button.
        ui.onAllNodes(hasText("Удалить") and hasClickAction())[1].performClick()
        // Confirming closes the card, and the name leaving the screen marks the deletion as done
        // before the repository check.
        app.until(5_000) { !app.shown("Вера Лисина") }
        assertNull(stored("+7 901 555-00-11"))
    }

    @Test fun createOrderFromTheClientCard() {
        // Added straight to the shared repository rather than through the editor.
        repo.addClient(Client(name = "Глеб Орлов", phone = "+7 902 333-44-55"))
        app.awaitMain()
        ui.onNodeWithContentDescription("Контакты").performClick()
        app.await("Глеб Орлов")
        ui.onNodeWithText("Глеб Орлов").performClick()
        app.await("Создать заказ")
        app.passGate()
        ui.onNodeWithText("Создать заказ").performClick()
        // The order form opens with the client's phone filled in.
        app.await("Новый заказ")
        // The prefilled phone field must hold exactly the client's number.
        ui.onNode(hasSetTextAction() and hasText("+7 902 333-44-55")).assertExists()
    }
}
