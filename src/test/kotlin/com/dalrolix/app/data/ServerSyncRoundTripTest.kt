package com.dalrolix.app.data

import com.dalrolix.app.data.manager.DatabaseStore
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.network.ServerApi
import com.dalrolix.app.stubs.DeviceProviders
import com.dalrolix.app.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J34/J36: repository changes reach the server stand-in; a pull brings in what this device lacks. */
@RunWith(RobolectricTestRunner::class)
class ServerSyncRoundTripTest {
    private fun server(): ServerApi.SyncPayload =
        (runBlocking { ServerApi.pullSync() } as ServerApi.ApiResult.Ok).value

    @Before fun signIn() {
        StubServer.startForApp()
        DeviceProviders.install()
        val sent = runBlocking { ServerApi.requestCode("9001234567") } as ServerApi.ApiResult.Ok
        runBlocking { ServerApi.verifyCode("9001234567", sent.value.devCode!!, "Иван", 0, null) }
        assertTrue(ServerApi.isAuthorized)
    }

    @Test fun pushPullDeleteAndWipe() {
        // Another device of the account already pushed an order.
        val remote = Order(id = "remote-1", clientName = "Пётр", clientPhone = "+79005556677", title = "Кран", laborFee = 70_000)
        runBlocking { ServerApi.pushSync(emptyList(), listOf(remote), emptyList(), emptyList(), emptyList(), emptyList(), full = false) }

        // Start-up sync pulls it in and stores it.
        val repo = startedRepository()
        waitUntil("the pulled order") { repo.orders.value.any { it.id == "remote-1" } }
        assertEquals(listOf(remote), DatabaseStore.loadOrders())

        val client = repo.addClient(Client(name = "Анна", phone = "+7 900 111-22-33"))
        val order = Order(clientId = client.id, clientName = "Анна", clientPhone = client.phone, title = "Розетка", laborFee = 150_000)
        repo.addOrder(order)
        repo.updateOrder(order.copy(amountPaid = 50_000))
        val expense = Expense(amount = 25_000, note = "Бензин")
        repo.addExpense(expense)
        waitUntil("the push") {
            server().let { s ->
                s.orders.any { it.id == order.id && it.amountPaid == 50_000L } &&
                    s.clients.any { it.id == client.id } && s.expenses.any { it.id == expense.id }
            }
        }
        assertEquals(setOf(order.id, remote.id), DatabaseStore.loadOrders().map { it.id }.toSet())

        repo.deleteOrder(remote.id)
        repo.deleteExpense(expense.id)
        repo.deleteClient(client.id)
        waitUntil("the deletions") {
            server().let { s ->
                s.orders.none { it.id == remote.id } && s.orders.any { it.id == order.id } &&
                    s.clients.none { it.id == client.id } && s.expenses.none { it.id == expense.id }
            }
        }

        repo.clearAllData()
        // Pushing empty lists alone would leave the order there: the full flag drops the account's data.
        waitUntil("the wipe") { server().orders.none { it.id == order.id } && DatabaseStore.loadOrders().isEmpty() }
    }
}
