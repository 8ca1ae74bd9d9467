package com.dalrolix.app.data.network

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

/**
 * All responses are decoded into local DTOs and never
 * leak Ktor exception types outside this file.
 */
object ServerApi {

    suspend fun updateProfile(
        name: String,
        avatarIndex: Int,
        preset: String?
    ): ApiResult<UserDto> {
        val body = UpdateProfileBody(name, avatarIndex, preset)
        val path = "/v1/me/update"
        // Without a session token no request is sent.
        val token = sessionToken ?: return ApiResult.Fail("unauthorized")
        // Any exception, including one from decoding either body, becomes Fail("network"), so
        // callers never see Ktor errors.
        return runCatching {
            val response = client.post("https://203.0.113.10:8443$path") {
                contentType(ContentType.Application.Json)
                header(HttpHeaders.Authorization, "Bearer $token")
                setBody(body)
            }
            // Only 2xx statuses are decoded as UserDto.
            if (response.status.value in 200..299) {
                ApiResult.Ok(response.body<UserDto>())
            } else {
                // Fall back to the HTTP status when the server gives no error text
                val error = response.body<ErrorResponse>().error
                // For example, a 404 with a blank error yields "http_404".
                ApiResult.Fail(error.ifBlank { "http_${response.status.value}" })
            }
        }.getOrElse { ApiResult.Fail("network") }
    }

}
