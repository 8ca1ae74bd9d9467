package com.dalrolix.app.data.repository

import com.dalrolix.app.data.manager.DatabaseStore
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.Order

import kotlinx.coroutines.sync.withLock

/**
 * Принять данные, пришедшие с сервера, и записать их в БД под `persistMutex`.
 */
internal suspend fun AppRepository.syncWithServer(clients: List<Client>, orders: List<Order>, expenses: List<Expense>) {
    // Holding persistMutex stops other locked writes interleaving with these replacements; the
    // in-memory lists are left unchanged.
    persistMutex.withLock {
        DatabaseStore.replaceClients(clients)
        DatabaseStore.replaceOrders(orders)
        DatabaseStore.replaceExpenses(expenses)
    }
}
