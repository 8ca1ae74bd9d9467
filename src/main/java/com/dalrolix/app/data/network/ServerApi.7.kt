package com.dalrolix.app.data.network

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode

object ServerApi {
    private const val BASE_URL = "https://203.0.113.10:8443"

    // ─── Pull sync ───

    suspend fun pullSync(): ApiResult<SyncPayload> {
        // Without a session token, no request is sent.
        val token = getSessionToken() ?: return ApiResult.Fail("unauthorized")
        // Any thrown failure, including an unparseable body, is reported as "network".
        return try {
            val response = getClient().get("$BASE_URL/v1/sync/pull") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            if (response.status == HttpStatusCode.OK) {
                ApiResult.Ok(response.body<SyncPayload>())
            } else {
                // A blank server error message falls back to the status code, e.g. "http_503".
                ApiResult.Fail(response.body<ErrorResponse>().error.ifBlank { "http_${response.status.value}" })
            }
        } catch (e: Throwable) { ApiResult.Fail("network") }
    }

}
