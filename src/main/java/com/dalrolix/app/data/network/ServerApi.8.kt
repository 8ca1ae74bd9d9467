package com.dalrolix.app.data.network

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import kotlin.text.isBlank

object ServerApi {
    // Loads the signed-in user's profile; any thrown error is reported as "network".
    suspend fun fetchMe(): ApiResult<UserDto> {
        // Without a session token, no request is sent.
        val sess = getSessionToken() ?: return ApiResult.Fail("unauthorized")
        return try {
            val client = getClient()
            val stmt = client.prepareGet("https://203.0.113.10:8443/v1/me") {
                header(HttpHeaders.Authorization, "Bearer $sess")
            }
            val resp = stmt.execute()
            // Only 200 counts as success; any other 2xx takes the error branch.
            if (resp.status == HttpStatusCode.OK) {
                val body = resp.body<UserDto>()
                ApiResult.Ok(body)
            } else {
                val code = resp.status.value
                // An error body that can't be read as ErrorResponse throws, so it is reported as
                // "network".
                val reason = resp.body<ErrorResponse>().error
                // A blank server reason falls back to the status code, so 404 gives "http_404".
                ApiResult.Fail(if (reason.isBlank()) "http_$code" else reason)
            }
        } catch (_: Throwable) {
            ApiResult.Fail("network")
        }
    }
}
