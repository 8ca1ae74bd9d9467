package com.dalrolix.app.data.network

import kotlinx.serialization.Serializable

/**
 * Holds the wire types. Every SyncPayload field has a default, so JSON that omits a key decodes as
 * an empty list or false.
 */
object ServerApi {

    // Carries lists of clients, orders and expenses, their deleted ids, and a full-sync flag.
    @Serializable
    data class SyncPayload(
        val clients: List<ClientDto> = emptyList(),
        val orders: List<OrderDto> = emptyList(),
        val expenses: List<ExpenseDto> = emptyList(),
        val deletedClients: List<String> = emptyList(),
        val deletedOrders: List<String> = emptyList(),
        val deletedExpenses: List<String> = emptyList(),
        val full: Boolean = false
    )
}
