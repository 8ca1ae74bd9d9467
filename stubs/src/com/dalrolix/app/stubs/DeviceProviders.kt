// Stands in for the phone itself under Robolectric: its address book and call history. Installs
// ContactsStubProvider (`com.android.contacts`) and CallLogStubProvider (`call_log`), grants the
// permissions a user would grant, lets a run seed contacts and calls, and reads back the contacts
// the app saved. Everything goes through the application's ContentResolver, as the app's does.
package com.dalrolix.app.stubs

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object DeviceProviders {

    /** One contact as the address book holds it. */
    data class DeviceContact(val name: String, val phones: List<String>, val address: String)

    private val resolver get() = RuntimeEnvironment.getApplication().contentResolver

    /**
     * Registers fresh, empty providers for both authorities; with [grantPermissions] the app may
     * read the call log, read and write contacts and post notifications, as when the user taps
     * Allow on the app's launch prompt.
     */
    fun install(grantPermissions: Boolean = true) {
        // A phone creates the app's own manifest providers when its process starts; Robolectric does
        // so only on first use. Compose resources' reader gets its context from this one.
        resolver.acquireContentProviderClient("com.dalrolix.app.resources.AndroidContextProvider")?.close()
        Robolectric.setupContentProvider(ContactsStubProvider::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(CallLogStubProvider::class.java, CallLog.AUTHORITY)
        if (grantPermissions) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.POST_NOTIFICATIONS,
            )
        }
    }

    /** Adds a contact with a mobile number (and a postal address when given); returns its raw contact id. */
    fun addContact(name: String, phone: String, address: String = ""): Long {
        val rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, ContentValues())!!)
        fun addData(mimeType: String, vararg values: Pair<String, Any>) {
            resolver.insert(Data.CONTENT_URI, ContentValues().apply {
                put(Data.RAW_CONTACT_ID, rawId)
                put(Data.MIMETYPE, mimeType)
                values.forEach { (k, v) -> if (v is Int) put(k, v) else put(k, v.toString()) }
            })
        }
        addData(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME to name)
        addData(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to phone, Phone.TYPE to Phone.TYPE_MOBILE)
        if (address.isNotBlank()) addData(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS to address)
        return rawId
    }

    /** Adds a call-log entry; [type] is CallLog.Calls.INCOMING_TYPE, OUTGOING_TYPE, MISSED_TYPE, ... */
    fun addCall(number: String, type: Int, date: Long, durationSeconds: Int = 0, cachedName: String? = null): Long {
        val values = ContentValues().apply {
            put(CallLog.Calls.NUMBER, number)
            put(CallLog.Calls.TYPE, type)
            put(CallLog.Calls.DATE, date)
            put(CallLog.Calls.DURATION, durationSeconds)
            put(CallLog.Calls.CACHED_NAME, cachedName)
        }
        return ContentUris.parseId(resolver.insert(CallLog.Calls.CONTENT_URI, values)!!)
    }

    /** Every contact now in the address book, oldest first, including those the app saved. */
    fun contacts(): List<DeviceContact> {
        val rows = resolver.query(
            Data.CONTENT_URI, arrayOf(Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1), null, null,
            "${Data.RAW_CONTACT_ID}, ${Data._ID}",
        )!!.use { c -> buildList { while (c.moveToNext()) add(Triple(c.getLong(0), c.getString(1), c.getString(2).orEmpty())) } }
        return rows.groupBy { it.first }.values.map { data ->
            fun of(mimeType: String) = data.filter { it.second == mimeType }.map { it.third }
            DeviceContact(
                name = of(StructuredName.CONTENT_ITEM_TYPE).firstOrNull().orEmpty(),
                phones = of(Phone.CONTENT_ITEM_TYPE),
                address = of(StructuredPostal.CONTENT_ITEM_TYPE).firstOrNull().orEmpty(),
            )
        }
    }
}
