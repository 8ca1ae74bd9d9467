/*
 * Routes call-log and contact reads, and contact saves and updates, to DeviceSyncManager,
 * supplying the application context held by AndroidApp so callers need no Context of their own.
 */
package com.dalrolix.app.platform

import com.dalrolix.app.data.manager.DeviceSyncManager
import com.dalrolix.app.data.model.CallEntry
import com.dalrolix.app.data.model.Client

/** Фасад над DeviceSyncManager — импорт данных устройства. */
object DeviceSync {
    fun fetchCallLogs(): List<CallEntry> = DeviceSyncManager.fetchDeviceCallLogs(AndroidApp.context)
    fun fetchContacts(): List<Client> = DeviceSyncManager.fetchDeviceContacts(AndroidApp.context)
    /**
     * Сохраняет клиента в контакты телефона.
     */
    fun saveContact(name: String, phone: String, address: String = "") {
        DeviceSyncManager.saveContactToDevice(AndroidApp.context, name, phone, address)
    }

    /**
     * Passes oldPhone along with the new name, phone and address; address defaults to an empty
     * string, as in saveContact.
     */
    fun updateContact(oldPhone: String, name: String, phone: String, address: String = "") {
        DeviceSyncManager.updateContactOnDevice(AndroidApp.context, oldPhone, name, phone, address)
    }
}
