/*
 * Overwrites the repository's client, order and expense values with the synced lists, in that
 * order, without merging.
 */
package com.dalrolix.app.data.repository

import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.Order

internal fun AppRepository.applySyncResult(clients: List<Client>, orders: List<Order>, expenses: List<Expense>) {
    _clients.value = clients
    _orders.value = orders
    _expenses.value = expenses
}
