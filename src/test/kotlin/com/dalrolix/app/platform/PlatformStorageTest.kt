/*
 * Robolectric tests of the platform-facing helpers: settings, the SQL database, attachment files,
 * the document picker, the share, dial and URL intents, and reading the device call log and
 * contacts. Activity tests build MainActivity or a bare ComponentActivity and drive the main
 * looper by hand. Intent tests read what the shadow application recorded. Content providers are
 * registered with ContentProviderController from the abstract StubProvider, whose subclasses
 * override only query.
 */
package com.dalrolix.app.platform

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.toArgb
import androidx.test.core.app.ApplicationProvider
import com.dalrolix.app.MainActivity
import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.manager.OrderAttachmentStore
import com.dalrolix.app.data.model.AppTheme
import com.dalrolix.app.data.model.CallType
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.repository.AppRepository
import com.dalrolix.app.db.AppDatabase
import com.dalrolix.app.ui.theme.LightBackground
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ContentProviderController

@RunWith(RobolectricTestRunner::class)
class PlatformStorageTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun settingsRowsAndFilesSurviveActivityRecreate() {
        // setup() drives the activity through create, start and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val repository = AppRepository.instance
        // Waits for the repository's first load, during which the open-order count stays null.
        // Idling the main looper each round lets work posted there finish.
        while (repository.snapshotOpenOrderCount() == null) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        AppPreferences.saveTheme(AppTheme.LIGHT)
        // isIncome = true is expected back as is_income 1 in the raw database row.
        repository.addExpense(Expense(id = "e1", amount = 1500, note = "rent", createdAt = 7L, isIncome = true))
        val bytes = byteArrayOf(1, 2, 3)
        // The picked name contains both slash kinds, and the stored file name is expected to be
        // only scan.pdf.
        val imported = OrderAttachmentStore.importFile("o1", PickedFile("a/b\\scan.pdf", "application/pdf", bytes))
        val attachment = (imported as OrderAttachmentStore.ImportResult.Ok).attachment

        // After recreate, the theme is read from the new window and the expense row through a
        // separate driver, not from the first activity.
        controller.recreate()

        // The recreated activity paints its window from the stored theme.
        assertEquals(LightBackground.toArgb(), (controller.get().window.decorView.background as ColorDrawable).color)
        // A second driver on the same file sees the row: the schema is created once, not on every open.
        val rows = AppDatabase(createAppDatabaseDriver()).appDatabaseQueries.selectAllExpenses().executeAsList()
        // Exactly one row comes back, so the expense was written once and the second driver did
        // not recreate the schema.
        assertEquals(listOf("e1" to 1L), rows.map { it.id to it.is_income })
        assertEquals("scan.pdf", attachment.fileName)
        assertArrayEquals(bytes, OrderAttachmentStore.readBytes("o1", attachment.id))
    }

    @Test
    fun legacyJsonSettingMovesToFileAndIsArchivedBeforeMigration() {
        // Seeds the old settings key with JSON that holds the decimal amount 12.5.
        AppSettings.putString("app_expenses_data", """[{"id":"x","amount":12.5,"note":"n","createdAt":5}]""")

        // The first load turns 12.5 into 1 250 kopecks and removes the settings key.
        assertEquals(listOf(1250L), AppPreferences.loadExpenses().map { it.amount })
        assertEquals(null, AppSettings.getString("app_expenses_data"))
        // The second read finds the legacy-format file and archives it before returning it.
        assertEquals(listOf(1250L), AppPreferences.loadExpenses().map { it.amount })
        // Exactly one backup with the pre-migration prefix exists, and app_expenses.json is the
        // only app_expenses file left in filesDir.
        val backups = File(app.filesDir, "backups").list()!!.toList()
        assertEquals(1, backups.size)
        assertTrue(backups[0].startsWith("pre_migration_app_expenses_"))
        assertEquals(listOf("app_expenses.json"), app.filesDir.list()!!.filter { it.startsWith("app_expenses") })
    }

    @Test
    fun pickedFileIsStoredAndOpensAsViewIntent() {
        val file = pickThroughSystem(byteArrayOf(9, 8, 7))
        assertArrayEquals(byteArrayOf(9, 8, 7), file.bytes)
        val attachment = (OrderAttachmentStore.importFile("o2", file) as OrderAttachmentStore.ImportResult.Ok).attachment
        // The mime type is replaced before opening, to check that the view intent carries the
        // attachment's own type.
        assertTrue(OrderAttachmentStore.open("o2", attachment.copy(mimeType = "image/jpeg")))
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("image/jpeg", view.type)
        // The content URI points at the order_attachments/o2 folder under the app's file provider
        // authority. The read-grant flag lets the receiving app read it.
        assertEquals("content://com.dalrolix.app.fileprovider/files/order_attachments/o2/${attachment.id}", view.data.toString())
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun pickedFileOverLimitIsRefused() {
        // One byte over MAX_BYTES: the picker flags the file as too large, and the import refuses
        // it with TooLarge.
        val file = pickThroughSystem(ByteArray(OrderAttachmentStore.MAX_BYTES.toInt() + 1))
        assertTrue(file.tooLarge)
        assertEquals(OrderAttachmentStore.ImportResult.TooLarge, OrderAttachmentStore.importFile("o3", file))
    }

    /** Opens the picker in an activity and answers the system document request with [bytes]. */
    private fun pickThroughSystem(bytes: ByteArray): PickedFile {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var pick: () -> Unit = {}
        var picked: PickedFile? = null
        // The picker's launch function is carried out of the composition through pick, and the
        // callback stores the picked file.
        activity.setContent { pick = rememberOpenFilePicker { picked = it } }
        // Idling runs the composition, so pick holds the real launcher before it is called.
        shadowOf(Looper.getMainLooper()).idle()
        pick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val uri = Uri.parse("content://docs.test/document/photo.jpg")
        // The shadow content resolver serves these bytes when the picker reads the returned URI.
        shadowOf(app.contentResolver).registerInputStream(uri, bytes.inputStream())
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The result callback runs on the main looper, so the looper is idled before picked is
        // read. The !! fails the test if no file came back.
        shadowOf(Looper.getMainLooper()).idle()
        return picked!!
    }

    @Test
    fun sharedTextReachesShareSheet() {
        shareText("Invoice #7")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Invoice #7", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun dialOpensDialerWithNumber() {
        openPhoneDialer("+7 999 123-45-67")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        // The number keeps its spaces and dashes, and the URI is decoded before comparing, so how
        // spaces or + were encoded does not matter.
        assertEquals("tel:+7 999 123-45-67", Uri.decode(intent.data.toString()))
    }

    @Test
    fun openedUrlReachesBrowser() {
        openUrl("https://example.com/pay?s=1")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/pay?s=1", intent.dataString)
    }

    @Test
    fun deviceCallLogAndContactsMapToAppModels() {
        // The columns use the raw names the reader is expected to query. There are three rows: a
        // named incoming call, an outgoing call with an empty number, and an unnamed rejected
        // call.
        val calls = MatrixCursor(arrayOf("number", "name", "type", "date", "duration")).apply {
            addRow(arrayOf("+79990001122", "Ivan", CallLog.Calls.INCOMING_TYPE, 3000L, 65))
            addRow(arrayOf("", null, CallLog.Calls.OUTGOING_TYPE, 2000L, 0))
            addRow(arrayOf("+79990003344", null, CallLog.Calls.REJECTED_TYPE, 1000L, 0))
        }
        val contacts = MatrixCursor(arrayOf("display_name", "data1")).apply {
            addRow(arrayOf(null, "+79990005566"))
        }
        register(CallLog.AUTHORITY, calls)
        register(ContactsContract.AUTHORITY, contacts)

        val log = DeviceSync.fetchCallLogs()
        // The empty-number row is dropped, REJECTED maps to MISSED, and the cursor's order is
        // kept.
        assertEquals(listOf("+79990001122" to CallType.INCOMING, "+79990003344" to CallType.MISSED), log.map { it.phone to it.type })
        assertEquals(listOf("Ivan", null), log.map { it.name })
        assertEquals(65, log[0].durationSeconds)
        // A contact without a display name takes its number as the name.
        assertEquals(listOf("+79990005566" to "+79990005566"), DeviceSync.fetchContacts().map { it.name to it.phone })
    }

    @Test
    fun deniedCallLogPermissionYieldsNoEntries() {
        // This provider's query throws SecurityException, as a denied permission does, and
        // fetchCallLogs must return an empty list instead of throwing.
        ContentProviderController.of(object : StubProvider() {
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
                throw SecurityException("Permission Denial: READ_CALL_LOG")
        }).create(CallLog.AUTHORITY)
        assertEquals(emptyList<Any>(), DeviceSync.fetchCallLogs())
    }

    /**
     * Registers a provider under the authority that answers every query with the given cursor.
     */
    private fun register(authority: String, cursor: Cursor) {
        ContentProviderController.of(object : StubProvider() {
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor = cursor
        }).create(authority)
    }

    /**
     * The other ContentProvider methods return empty results, so a subclass only supplies query.
     */
    private abstract class StubProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
