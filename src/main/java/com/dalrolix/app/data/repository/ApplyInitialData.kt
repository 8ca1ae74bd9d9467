/*
 * Replaces the repository's order, client and expense values with the given lists, dropping
 * whatever they held before.
 */
package com.dalrolix.app.data.repository

import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.Order

/** Применение загруженных данных в репозиторий (вызывать из `init`). */
internal suspend fun AppRepository.applyInitialData(orders: List<Order>, clients: List<Client>, expenses: List<Expense>) {
    _orders.value = orders
    _clients.value = clients
    _expenses.value = expenses
}
