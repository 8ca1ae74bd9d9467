package com.dalrolix.app.data

import androidx.test.core.app.ApplicationProvider
import com.dalrolix.app.data.manager.DatabaseStore
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.platform.AppFiles
import com.dalrolix.app.platform.AppSettings
import com.dalrolix.app.stubs.DeviceProviders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.sql.DriverManager

/** J1/J2: on the first start the old JSON work data moves into the database, once; data that can't be read is kept. */
@RunWith(RobolectricTestRunner::class)
class LegacyJsonImportTest {
    private fun file(name: String) = File(AppFiles.filesDir(), name)

    // v1: a bare array, money in rubles.
    private val legacyOrders = """[{"id":"o1","clientId":"c1","clientName":"Анна","clientPhone":"+7 900 111-22-33",
        "title":"Замена розетки","status":"COMPLETED","laborFee":1500.5,"amountPaid":1000,"warranty":"Месяц",
        "items":[{"id":"i1","name":"Розетка","itemType":"MATERIAL","costPrice":200,"retailPrice":350.25,"quantity":2}],
        "createdAt":1700000000000,"completedAt":1700000500000}]"""

    @Test fun legacyFilesAreImportedOnceAndUnreadableDataIsKept() {
        file("app_orders.json").writeText(legacyOrders)
        // A wrapper without schemaVersion is v1 too; the zero amount is dropped.
        file("app_expenses.json").writeText("""{"expenses":[{"id":"e1","amount":250.5,"note":"Бензин","createdAt":1700000100000},
            {"id":"e2","amount":0,"note":"пусто"}]}""")
        // Clients from before the files existed: the old settings key, already in kopecks (v2).
        AppSettings.putString("app_clients_data",
            """{"schemaVersion":2,"clients":[{"id":"c1","name":"Анна","phone":"+7 900 111-22-33","createdAt":1690000000000}]}""")

        val repo = startedRepository()

        val order = repo.orders.value.single()
        assertEquals(150_050L, order.laborFee)
        assertEquals(100_000L, order.amountPaid)
        assertEquals(35_025L, order.items.single().retailPrice)
        assertEquals(220_100L, order.totalRevenue)
        assertEquals(listOf("c1"), repo.clients.value.map { it.id })
        assertEquals(listOf(25_050L), repo.expenses.value.map { it.amount })
        // Stored in the database, old files gone, the bare-array file archived first.
        assertEquals(repo.orders.value, DatabaseStore.loadOrders())
        assertEquals(repo.clients.value, DatabaseStore.loadClients())
        assertEquals(repo.expenses.value, DatabaseStore.loadExpenses())
        assertFalse(file("app_orders.json").exists() || file("app_clients.json").exists() || file("app_expenses.json").exists())
        assertFalse(AppSettings.contains("app_clients_data"))
        val archived = file("backups").listFiles().orEmpty().single()
        assertTrue(archived.name.startsWith("pre_migration_app_orders_"))
        assertEquals(legacyOrders, archived.readText())

        // A start whose database load fails saves nothing over the stored tables: no edit, no phone contact.
        DeviceProviders.install()
        DeviceProviders.addContact("Вера", "+7 900 777-88-99")
        val path = ApplicationProvider.getApplicationContext<android.content.Context>().getDatabasePath("app_database.db")
        val db = DriverManager.getConnection("jdbc:sqlite:$path").createStatement()
        db.execute("""ALTER TABLE "order" RENAME TO order_away""")
        val failed = startedRepository(clearDatabase = false)
        failed.addClient(Client(name = "Ника", phone = "+7 900 555-66-77"))
        val contacts = CoroutineScope(Dispatchers.IO).launch { failed.syncDeviceContacts() }
        waitUntil("the contacts") { contacts.isCompleted && failed.clients.value.size == 2 }
        Thread.sleep(1_000)
        db.execute("""ALTER TABLE order_away RENAME TO "order"""")
        assertEquals(listOf("c1"), DatabaseStore.loadClients().map { it.id })

        // Data cleared later is not refilled from old files that turn up again.
        DatabaseStore.clearAll()
        file("app_orders.json").writeText(legacyOrders)
        assertTrue(startedRepository(clearDatabase = false).orders.value.isEmpty())

        // An old file with one non-object entry can't be read: it stays, and the readable ones still load.
        AppSettings.remove("db_legacy_json_imported")
        val badOrders = """{"schemaVersion":2,"orders":[{"id":"o2","title":"Кран"},5]}"""
        file("app_orders.json").writeText(badOrders)
        file("app_clients.json").writeText("""{"schemaVersion":2,"clients":[{"id":"c2","name":"Олег"}]}""")
        assertEquals(listOf("c2"), startedRepository().clients.value.map { it.id })
        assertEquals(badOrders, file("app_orders.json").readText())
    }
}
