/*
 * Checks the client list and the repository's merge rule. The list test feeds the
 * calls-and-clients screen from a fresh MainViewModel's flows, so search and order counts come
 * from the shared repository through the view model. The merge test works on the repository alone.
 */
package com.dalrolix.app.contacts

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import com.dalrolix.app.MainActivity
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderExtraField
import com.dalrolix.app.ui.MainViewModel
import com.dalrolix.app.ui.screens.CallsAndClientsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ClientsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * True when at least one node has exactly this text.
     */
    private fun shown(text: String) = rule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun clientListSearchesNameAndCustomFieldsAndShowsOrderCounts() {
        val ship = repo.addClient(Client(name = "Егор Смирнов", phone = "+7 903 111-00-01",
            extraFields = listOf(OrderExtraField("f1", "Объект", "Склад на Вокзальной"))))
        repo.addClient(Client(name = "Зоя Фомина", phone = "+7 903 111-00-02"))
        // Three orders tied to the first client by clientId, which its row shows as "3 заказа".
        repeat(3) { repo.addOrder(Order(clientId = ship.id, clientName = ship.name, clientPhone = ship.phone, title = "Ремонт $it")) }
        val vm = MainViewModel()
        rule.show {
            val clients by vm.clients.collectAsState()
            val counts by vm.clientOrderCounts.collectAsState()
            val names by vm.clientPhoneNameMap.collectAsState()
            CallsAndClientsScreen(emptyList(), clients, counts, names, onOpenClientEditor = {})
        }
        rule.waitUntil(5_000) { shown("Зоя Фомина") && shown("3 заказа") }
        // A lowercase part of a word found only in a custom field value ("Склад на Вокзальной").
        // The search must therefore ignore case and look into extra fields.
        rule.onNode(hasSetTextAction()).performTextInput("вокзальн")
        rule.waitUntil(5_000) { !shown("Зоя Фомина") }
        assertTrue(shown("Егор Смирнов"))
    }

    @Test fun addingAClientWithAKnownNumberMergesIntoTheStoredOne() {
        val first = repo.addClient(Client(name = "Илья Гусев", phone = "+7 904 222-33-44", address = "Мира, 3"))
        // The same digits in another spelling. The empty name must not replace the stored one,
        // while the new notes are added.
        val merged = repo.addClient(Client(name = "", phone = "8 (904) 222-33-44", notes = "звонит вечером"))
        assertEquals(first.id, merged.id)
        // Both spellings clean to the same digits, so exactly one stored client is expected.
        val stored = repo.clients.value.filter { it.cleanPhone == "79042223344" }
        assertEquals(1, stored.size)
        assertEquals(listOf("Илья Гусев", "Мира, 3", "звонит вечером"), stored[0].let { listOf(it.name, it.address, it.notes) })
    }
}
