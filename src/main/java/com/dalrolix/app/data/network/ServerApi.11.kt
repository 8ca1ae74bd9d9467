package com.dalrolix.app.data.network

import com.dalrolix.app.data.model.Expense
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.Serializable

/**
 * HTTPS istemcisi (Ktor).
 * Giriş gerektiren çağrılar token yoksa erken döner ("unauthorized");
 * network=bağlanamadı, http_xxx=sunucu kabul etmedi.
 */
object ServerApi {

    // ===== DTO'lar =====
    @Serializable data class AuthResponse(val token: String, val user: UserDto)

    /**
     * Any non-zero isIncome counts as income.
     */
    fun expenseFromDto(d: ExpenseDto): Expense = Expense(d.id, d.amount, d.note, d.createdAt, d.isIncome != 0L)

    // ===== Çekirdek =====

    sealed class ApiResult<out T> {
        data class Ok<T>(val value: T) : ApiResult<T>()
        data class Fail(val error: String) : ApiResult<Nothing>()
    }

    private suspend inline fun <reified Req, reified Res> post(
        path: String, body: Req, needsAuth: Boolean
    ): ApiResult<Res> {
        // Without a stored token the call returns before any request is sent.
        val token = if (needsAuth) getSessionToken() ?: return ApiResult.Fail("unauthorized") else null
        return try {
            val resp: HttpResponse = getClient().post("https://203.0.113.10:8443$path") {
                contentType(ContentType.Application.Json)
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                setBody(body)
            }
            if (resp.status.value in 200..299) {
                ApiResult.Ok(resp.body<Res>())
            } else {
                // A blank error falls back to the status code, so 403 gives "http_403". An error
                // body that isn't JSON throws and ends up as "network".
                val err = resp.body<ErrorResponse>().error
                ApiResult.Fail(err.ifBlank { "http_${resp.status.value}" })
            }
        } catch (e: Throwable) {
            // Any failure lands here, including the body parsing above.
            ApiResult.Fail("network")
        }
    }

}
