package com.dalrolix.app.ui

import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.Order

/**
 * Сводит списки заказов и клиентов к их количеству.
 *
 * Порядок аргументов: сначала заказы, потом клиенты.
 */
internal fun countOrdersAndClients(orders: List<Order>, clients: List<Client>): Pair<Int, Int> = orders.size to clients.size
