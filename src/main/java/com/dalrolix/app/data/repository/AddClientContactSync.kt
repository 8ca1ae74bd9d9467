package com.dalrolix.app.data.repository

import com.dalrolix.app.data.model.Client
import com.dalrolix.app.platform.DeviceSync

/** Создание контакта на устройстве при добавлении клиента в приложении. */
internal suspend fun AppRepository.addClientContactSync(client: Client) {
    // Only name, phone and address are passed to the device contact.
    DeviceSync.saveContact(client.name, client.phone, client.address)
}
