package com.dalrolix.app.data.manager

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.telephony.PhoneNumberUtils
import com.dalrolix.app.data.model.CallEntry
import com.dalrolix.app.data.model.CallType
import com.dalrolix.app.data.model.Client

/**
 * Журнал звонков и контакты телефона через ContentResolver. Без разрешения (SecurityException)
 * чтение возвращает пустой список, а запись ничего не делает.
 */
object DeviceSyncManager {

    /** Журнал звонков, новые сверху. */
    fun fetchDeviceCallLogs(context: Context): List<CallEntry> = readOrEmpty {
        val projection = arrayOf(
            CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
            CallLog.Calls.DATE, CallLog.Calls.DURATION,
        )
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI, projection, null, null, "${CallLog.Calls.DATE} DESC"
        )?.use { c ->
            buildList {
                while (c.moveToNext()) {
                    val number = c.getString(0)?.takeIf { it.isNotBlank() } ?: continue
                    val type = when (c.getInt(2)) {
                        CallLog.Calls.INCOMING_TYPE -> CallType.INCOMING
                        CallLog.Calls.OUTGOING_TYPE -> CallType.OUTGOING
                        else -> CallType.MISSED
                    }
                    add(
                        CallEntry(
                            phone = number,
                            name = c.getString(1)?.takeIf { it.isNotBlank() },
                            type = type,
                            timestamp = c.getLong(3),
                            durationSeconds = c.getInt(4),
                        )
                    )
                }
            }
        }
    }

    /** Все номера из контактов, по одному клиенту на номер. */
    fun fetchDeviceContacts(context: Context): List<Client> = readOrEmpty {
        context.contentResolver.query(
            Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, "${Phone.DISPLAY_NAME} ASC"
        )?.use { c ->
            buildList {
                while (c.moveToNext()) {
                    val number = c.getString(1)?.takeIf { it.isNotBlank() } ?: continue
                    add(Client(name = c.getString(0)?.takeIf { it.isNotBlank() } ?: number, phone = number))
                }
            }
        }
    }

    /** Создаёт контакт с именем, номером и (если задан) адресом. */
    fun saveContactToDevice(context: Context, name: String, phone: String, address: String) {
        if (phone.isBlank()) return
        val ops = arrayListOf(
            ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build(),
            ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .build(),
            ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, phone)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                .build(),
        )
        if (address.isNotBlank()) {
            ops += ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(StructuredPostal.FORMATTED_ADDRESS, address)
                .build()
        }
        applyQuietly(context.contentResolver, ops)
    }

    /**
     * Обновляет контакт, найденный по старому номеру ([oldPhone], пустой — по новому): имя, сам
     * номер и адрес. Контакта нет — создаётся новый.
     */
    fun updateContactOnDevice(context: Context, oldPhone: String, name: String, phone: String, address: String) {
        val resolver = context.contentResolver
        val lookupPhone = oldPhone.ifBlank { phone }
        if (lookupPhone.isBlank()) return
        val phoneRow = runCatching { findPhoneRow(resolver, lookupPhone) }.getOrNull()
        if (phoneRow == null) {
            saveContactToDevice(context, name, phone, address)
            return
        }
        val (phoneDataId, rawContactId) = phoneRow
        val rawArgs = arrayOf(rawContactId.toString())
        val ops = arrayListOf(
            ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                .withSelection("${Data.RAW_CONTACT_ID}=? AND ${Data.MIMETYPE}='${StructuredName.CONTENT_ITEM_TYPE}'", rawArgs)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .build(),
            ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                .withSelection("${Data._ID}=?", arrayOf(phoneDataId.toString()))
                .withValue(Phone.NUMBER, phone)
                .build(),
        )
        if (address.isNotBlank()) {
            val hasPostal = runCatching {
                resolver.query(
                    Data.CONTENT_URI, arrayOf(Data._ID),
                    "${Data.RAW_CONTACT_ID}=? AND ${Data.MIMETYPE}='${StructuredPostal.CONTENT_ITEM_TYPE}'", rawArgs, null
                )?.use { it.count > 0 } ?: false
            }.getOrDefault(false)
            ops += if (hasPostal) {
                ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                    .withSelection("${Data.RAW_CONTACT_ID}=? AND ${Data.MIMETYPE}='${StructuredPostal.CONTENT_ITEM_TYPE}'", rawArgs)
                    .withValue(StructuredPostal.FORMATTED_ADDRESS, address)
                    .build()
            } else {
                ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(StructuredPostal.FORMATTED_ADDRESS, address)
                    .build()
            }
        }
        applyQuietly(resolver, ops)
    }

    /** (data _ID, raw contact id) of the first phone row whose number matches [phone]. */
    private fun findPhoneRow(resolver: ContentResolver, phone: String): Pair<Long, Long>? {
        val uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(phone))
        return resolver.query(uri, arrayOf(Phone._ID, Phone.RAW_CONTACT_ID, Phone.NUMBER), null, null, null)?.use { c ->
            var found: Pair<Long, Long>? = null
            while (found == null && c.moveToNext()) {
                if (PhoneNumberUtils.compare(c.getString(2).orEmpty(), phone)) found = c.getLong(0) to c.getLong(1)
            }
            found
        }
    }

    private fun <T> readOrEmpty(read: () -> List<T>?): List<T> =
        try {
            read() ?: emptyList()
        } catch (_: SecurityException) {
            emptyList()
        }

    private fun applyQuietly(resolver: ContentResolver, ops: ArrayList<ContentProviderOperation>) {
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops)
        } catch (_: Exception) {
            // No WRITE_CONTACTS or no contacts provider: the client stays in the app only.
        }
    }
}
