package com.dalrolix.app.data.network

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

object ServerApi {

    /**
     * Confirms the change of the account phone to +7 followed by [newPhoneDigits] using [code].
     * On success the new phone is stored for the account.
     */
    suspend fun confirmPhoneChange(newPhoneDigits: String, code: String): ApiResult<StatusResponse> {
        // Without a session no request is sent.
        val token = sessionToken ?: return ApiResult.Fail("unauthorized")
        // Any exception, even an unparsable error body, becomes Fail("network").
        val result = runCatching<ApiResult<StatusResponse>> {
            val response = client.post("https://203.0.113.10:8443/v1/phone/change/confirm") {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                setBody(VerifyCodeBody(phone = "+7$newPhoneDigits", code = code))
            }
            if (response.status.isSuccess()) {
                ApiResult.Ok(response.body<StatusResponse>())
            } else {
                val msg = response.body<ErrorResponse>().error
                // A blank server message falls back to the status code, so 409 gives "http_409".
                ApiResult.Fail(msg.ifBlank { "http_${response.status.value}" })
            }
        }.getOrElse { ApiResult.Fail("network") }
        // The stored phone is taken from the server's reply, and only after success.
        if (result is ApiResult.Ok) {
            setAccountPhone(result.value.phone)
        }
        return result
    }
}
