/*
 * A Compose UI test of the create-order dialog under Robolectric. The dialog is wired to a fresh
 * MainViewModel, with its callbacks passed straight to the view model's add methods. The test
 * presses create with fields missing to bring up each validation message and checks that the
 * shared repository gained nothing. It then fills the form and checks the stored order and its
 * client.
 */
package com.dalrolix.app.orders

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dalrolix.app.MainActivity
import com.dalrolix.app.data.model.OrderFormSettings
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.ui.MainViewModel
import com.dalrolix.app.ui.dialogs.CreateOrderDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class CreateOrderTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun createsOrderOnlyWithRequiredFields() {
        // The view model feeds the dialog, while the assertions read the shared repo, so the order
        // has to pass from the view model into the repository.
        val vm = MainViewModel()
        // Set by both onDismiss and onCreateOrder; the final assert only shows that one of them
        // ran.
        var closed = false
        rule.show {
            val clients by vm.clients.collectAsState()
            val orders by vm.orders.collectAsState()
            CreateOrderDialog(
                "", "", clients, orders, OrderFormSettings(), onDismiss = { closed = true },
                onCreateClient = { name, phone -> vm.addClient(name, phone) },
                onCreateOrder = { clientId, clientName, clientPhone, address, title, description, laborFee, items,
                                  warranty, scheduledDate, scheduledTime, extraFields, attachments, orderId ->
                    vm.addOrder(
                        clientId = clientId, clientName = clientName, clientPhone = clientPhone, address = address,
                        title = title, description = description, laborFee = laborFee, items = items, warranty = warranty,
                        scheduledDate = scheduledDate, scheduledTime = scheduledTime, extraFields = extraFields,
                        attachments = attachments, orderId = orderId,
                    )
                    closed = true
                }
            )
        }
        // The count is taken before any attempt, to prove that the rejected presses below add
        // nothing.
        val before = repo.orders.value.size
        rule.onNodeWithText("Создать заказ").performClick()
        // The first press, with neither name nor phone, shows the client message. The second
        // press, with only a name, moves on to the missing-title message.
        rule.onNodeWithText("Укажите имя или телефон клиента").assertExists()
        rule.onNodeWithText("Имя клиента").performTextInput("Пётр Создателев")
        rule.onNodeWithText("Создать заказ").performClick()
        rule.onNodeWithText("Укажите название заказа").assertExists()
        // Neither rejected press reached the repository.
        assertEquals(before, repo.orders.value.size)

        rule.onNodeWithText("Телефон").performTextInput("+7 900 555-01-02")
        rule.onNodeWithText("Название").performTextInput("Замена смесителя")
        // The fee and warranty fields are filled only after this section header is clicked.
        rule.onNodeWithText("Смета и файлы").performClick()
        // The comma decimal 1500,50 is expected to be stored as 150 050 kopecks.
        rule.onNodeWithText("Стоимость работ").performTextInput("1500,50")
        rule.onNodeWithText("Гарантия").performTextInput("Месяц")
        rule.onNodeWithText("Создать заказ").performClick()
        rule.waitForIdle()

        val order = repo.orders.value.first { it.title == "Замена смесителя" }
        assertEquals(150050L, order.laborFee)
        assertEquals("Месяц", order.warranty)
        assertEquals(OrderStatus.NEW, order.status)
        assertEquals("Пётр Создателев", order.clientName)
        // A client with the typed name and the order's clientId must exist, so creating an order
        // with a new name also creates that client.
        assertNotNull(repo.clients.value.firstOrNull { it.id == order.clientId && it.name == "Пётр Создателев" })
        assert(closed)
    }
}
