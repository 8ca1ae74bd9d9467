package com.dalrolix.app.data.network

import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.Order
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

object ServerApi {

    // Maps the local models to DTOs and posts them; any failure of the request yields Fail("network").
    suspend fun pushSync(
        clients: List<Client>,
        orders: List<Order>,
        expenses: List<Expense>,
        deletedClients: List<String>,
        deletedOrders: List<String>,
        deletedExpenses: List<String>,
        full: Boolean,
    ): ApiResult<StatusResponse> {
        val payload = SyncPayload(
            clients.map(::clientToDto),
            orders.map(::orderToDto),
            expenses.map(::expenseToDto),
            deletedClients,
            deletedOrders,
            deletedExpenses,
            full,
        )
        // Without a session token the request is never sent and the result is
        // Fail("unauthorized"), not "network".
        val token = getSessionToken() ?: return ApiResult.Fail("unauthorized")
        // A body that fails to decode also ends in Fail("network").
        return try {
            val r = getClient().post("https://203.0.113.10:8443/v1/sync/push") {
                contentType(ContentType.Application.Json)
                header(HttpHeaders.Authorization, "Bearer $token")
                setBody(payload)
            }
            // Any 2xx is decoded as StatusResponse. Other statuses use the server's error text,
            // and a blank one becomes e.g. "http_503".
            if (r.status.value in 200..299) ApiResult.Ok(r.body<StatusResponse>())
            else ApiResult.Fail(r.body<ErrorResponse>().error.ifBlank { "http_${r.status.value}" })
        } catch (_: Throwable) { ApiResult.Fail("network") }
    }
}
