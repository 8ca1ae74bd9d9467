/*
 * Robolectric round-trip tests of the repository against the in-process stub server. Each test
 * signs in through the code flow and seeds the server directly with ServerApi.pushSync. It then
 * starts the repository and waits on conditions over server() or the local store, because sync
 * runs off the test thread. The second test also holds the stub server's private lock by
 * reflection to hold a push while it is in flight.
 */
package com.dalrolix.app.data

import android.os.Looper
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
import org.robolectric.Shadows.shadowOf

/** J34/J36: repository changes reach the server stand-in; a pull brings in what this device lacks. */
@RunWith(RobolectricTestRunner::class)
class ServerSyncRoundTripTest {
    /**
     * Reads the server's current state through the real pull call. The cast to Ok fails the test
     * with a ClassCastException on any other result.
     */
    private fun server(): ServerApi.SyncPayload =
        (runBlocking { ServerApi.pullSync() } as ServerApi.ApiResult.Ok).value

    /**
     * Runs before each test. It starts the stub server and the device providers, requests a code
     * for a fixed number, and verifies it with the devCode carried in the Ok response, so sign-in
     * needs no user input. The !! fails the test if that code is absent.
     */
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
        // Seeds the server as another device would, before the repository starts, so the first
        // pull has an order to bring in.
        runBlocking { ServerApi.pushSync(emptyList(), listOf(remote), emptyList(), emptyList(), emptyList(), emptyList(), full = false) }

        // Start-up sync pulls it in and stores it.
        val repo = startedRepository()
        waitUntil("the pulled order") { repo.orders.value.any { it.id == "remote-1" } }
        // The pulled order must also be persisted, equal field for field to what was pushed, not
        // only held in the in-memory flow.
        assertEquals(listOf(remote), DatabaseStore.loadOrders())

        val client = repo.addClient(Client(name = "Анна", phone = "+7 900 111-22-33"))
        val order = Order(clientId = client.id, clientName = "Анна", clientPhone = client.phone, title = "Розетка", laborFee = 150_000)
        repo.addOrder(order)
        // The update comes right after the add, so the order that reaches the server must carry
        // the later amountPaid of 50 000.
        repo.updateOrder(order.copy(amountPaid = 50_000))
        val expense = Expense(amount = 25_000, note = "Бензин")
        repo.addExpense(expense)
        // One wait covers all three kinds of record: the condition holds only once the order, the
        // client and the expense are all on the server.
        waitUntil("the push") {
            server().let { s ->
                s.orders.any { it.id == order.id && it.amountPaid == 50_000L } &&
                    s.clients.any { it.id == client.id } && s.expenses.any { it.id == expense.id }
            }
        }
        // After the push the local store still holds both the remote order and the new one.
        assertEquals(setOf(order.id, remote.id), DatabaseStore.loadOrders().map { it.id }.toSet())

        repo.deleteOrder(remote.id)
        repo.deleteExpense(expense.id)
        repo.deleteClient(client.id)
        // The three removed ids must vanish from the server while the local order stays, so
        // deletions act per id.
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

    /**
     * This test covers two races. First, an order added on the main thread while the start-up
     * pull's merge is pending must survive that merge. Second, a delete made while a push is held
     * at the server must still reach the server afterwards.
     */
    @Test fun editsMadeWhileAPullOrAPushIsOnItsWayAreKept() {
        val remote = Order(id = "remote-2", clientName = "Пётр", clientPhone = "", title = "Кран")
        runBlocking { ServerApi.pushSync(emptyList(), listOf(remote), emptyList(), emptyList(), emptyList(), emptyList(), full = false) }
        // The start-up pull's merge waits for the main thread; an order added there meanwhile stays.
        val repo = startedRepository()
        // Spins for up to 15 s until the main looper has queued work, meaning the pull's merge is
        // waiting for the main thread. Only then is the local order added, so the add and the
        // merge overlap.
        val end = System.currentTimeMillis() + 15_000
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        val local = Order(clientName = "Анна", clientPhone = "", title = "Розетка")
        repo.addOrder(local)
        waitUntil("the merge") { repo.orders.value.any { it.id == remote.id } }
        assertTrue(repo.orders.value.any { it.id == local.id })
        // Storage must hold exactly these two ids: the merge neither dropped the local add nor
        // left extra rows.
        waitUntil("the stored merge") { DatabaseStore.loadOrders().map { it.id }.toSet() == setOf(local.id, remote.id) }

        // An order deleted while a push waits at the server is deleted there by the next push.
        waitUntil("the push") { server().orders.any { it.id == local.id } }
        // Holding the stub server's private lock keeps its thread from serving requests. The
        // update below starts a push that blocks on this lock, and the wait confirms that the
        // stub-server thread is BLOCKED before the delete is issued.
        synchronized(StubServer::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(StubServer)) {
            repo.updateOrder(local.copy(title = "Розетки"))
            waitUntil("a push held at the server") {
                Thread.getAllStackTraces().keys.any { it.name == "stub-server" && it.state == Thread.State.BLOCKED }
            }
            // This delete happens while the earlier push is held, so the removal has to travel in
            // a later push once the lock is released.
            repo.deleteOrder(remote.id)
        }
        waitUntil("the deletion") { server().orders.none { it.id == remote.id } }
    }
}
