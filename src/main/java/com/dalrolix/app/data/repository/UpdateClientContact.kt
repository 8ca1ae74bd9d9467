/*
 * Passes a client's name, phone and address to the device contact update, keyed by the old phone.
 */
package com.dalrolix.app.data.repository

import com.dalrolix.app.data.model.Client
import com.dalrolix.app.platform.DeviceSync

internal fun AppRepository.updateClientContact(targetOldPhone: String, client: Client) {
    DeviceSync.updateContact(targetOldPhone, client.name, client.phone, client.address)
}
