package com.dalrolix.app.data.repository

import com.dalrolix.app.data.model.Client

/** Прибавить к началу списка клиентов новые контакты с устройства. */
internal suspend fun AppRepository.syncDeviceContacts(fresh: List<Client>) {
    // Nothing is deduplicated here; a client already present would appear twice.
    _clients.value = fresh + _clients.value
}
