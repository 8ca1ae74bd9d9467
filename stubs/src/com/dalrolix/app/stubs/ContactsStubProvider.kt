// Stands in for the phone's contacts provider (authority `com.android.contacts`, ContactsContract)
// under Robolectric. It answers what the app's DeviceSyncManager asks of it: raw contacts and data
// rows (name, phone, postal address) inserted through applyBatch with back references, data rows
// updated by selection, the phone list (Phone.CONTENT_URI) with each contact's display name, and
// the phone filter (Phone.CONTENT_FILTER_URI). Each raw contact is its own contact (no
// aggregation); its display name is its structured name, else its first phone number.
package com.dalrolix.app.stubs

import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.telephony.PhoneNumberUtils
import org.sqlite.Function

class ContactsStubProvider : InMemorySqlProvider() {

    override val schema = listOf(
        """CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,
            account_type TEXT, account_name TEXT, deleted INTEGER NOT NULL DEFAULT 0)""",
        // data1..data15 without a declared type keep each value as the app gave it.
        """CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,
            mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0,
            ${(1..15).joinToString { "data$it" }})""",
        """CREATE VIEW view_raw_contacts AS SELECT * FROM raw_contacts WHERE deleted = 0""",
        """CREATE VIEW view_data AS SELECT d.*, r.contact_id, r.account_type, r.account_name,
            COALESCE(
              (SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}'
                 AND n.data1 <> '' ORDER BY n._id LIMIT 1),
              (SELECT p.data1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '${Phone.CONTENT_ITEM_TYPE}'
                 AND p.data1 <> '' ORDER BY p._id LIMIT 1)
            ) AS display_name
            FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.deleted = 0""",
    )

    override fun onCreate(): Boolean {
        super.onCreate()
        // The filter compares numbers the way the platform's PHONE_NUMBERS_EQUAL does.
        Function.create(db, "phone_numbers_equal", object : Function() {
            override fun xFunc() = result(if (PhoneNumberUtils.compare(value_text(0).orEmpty(), value_text(1).orEmpty())) 1 else 0)
        })
        return true
    }

    override fun target(uri: Uri): Target {
        val path = uri.pathSegments
        return when {
            path == listOf("raw_contacts") -> Target("view_raw_contacts", "raw_contacts", RawContacts.CONTENT_TYPE)
            path == listOf("data") -> Target("view_data", "data", Data.CONTENT_TYPE)
            path == listOf("data", "phones") ->
                Target("view_data", null, Phone.CONTENT_TYPE, "mimetype = ?", listOf(Phone.CONTENT_ITEM_TYPE))
            path.size == 4 && path.take(3) == listOf("data", "phones", "filter") -> Target(
                "view_data", null, Phone.CONTENT_TYPE,
                "mimetype = ? AND (phone_numbers_equal(data1, ?) OR display_name LIKE ? || '%')",
                listOf(Phone.CONTENT_ITEM_TYPE, path[3], path[3]),
            )
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    /** A new raw contact becomes a contact of its own. */
    override fun afterInsert(table: String, id: Long) {
        if (table != "raw_contacts") return
        db.prepareStatement("UPDATE raw_contacts SET contact_id = ? WHERE _id = ?").use {
            it.setLong(1, id); it.setLong(2, id); it.executeUpdate()
        }
    }
}
