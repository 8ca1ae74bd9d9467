package com.dalrolix.app.data.network

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

object ServerApi {

    /**
     * Авторизованный POST с Bearer access-token'ом. При 2xx парсит ответ в [RequestCodeResponse].
     * При любом не-2xx парсит [ErrorResponse] и возвращает [ApiResult.Fail] с
     * machine-readable `error`-кодом (или `http_<status>`, если он пустой).
     * Без токена — `unauthorized`, при исключении — `network`.
     */
    suspend fun requestPhoneChangeCode(newPhoneDigits: String): ApiResult<RequestCodeResponse> {
        // The digits get a +7 prefix: "9001234567" is sent as "+79001234567".
        val body = RequestCodeBody(phone = "+7$newPhoneDigits", purpose = "change")
        // Without a token no request is sent.
        val sessionToken = getSessionToken() ?: return ApiResult.Fail("unauthorized")
        // Every exception in this block becomes Fail("network"), including an error body that
        // fails to parse as ErrorResponse.
        return runCatching {
            val response = getClient().post("https://203.0.113.10:8443" + "/v1/phone/change/request") {
                contentType(ContentType.Application.Json)
                header(HttpHeaders.Authorization, "Bearer $sessionToken")
                setBody(body)
            }
            if (response.status.value in 200..299) {
                ApiResult.Ok(response.body<RequestCodeResponse>())
            } else {
                val error = response.body<ErrorResponse>().error
                // A blank error code falls back to the status, so a 404 gives "http_404".
                ApiResult.Fail(error.ifBlank { "http_" + response.status.value })
            }
        }.getOrElse { ApiResult.Fail("network") }
    }
}
