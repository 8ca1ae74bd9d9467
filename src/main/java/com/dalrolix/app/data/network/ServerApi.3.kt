package com.dalrolix.app.data.network

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

object ServerApi {

    // Posts the phone code to the server and maps the reply to an ApiResult, then stores the
    // session token and phone when the reply is successful.
    suspend fun verifyCode(
        phoneDigits: String,
        code: String,
        name: String,
        avatarIndex: Int,
        preset: String?,
    ): ApiResult<AuthResponse> {
        val r = try {
            val resp = getClient().post("https://203.0.113.10:8443/v1/auth/verify") {
                contentType(ContentType.Application.Json)
                // "+7" is prefixed here, so phoneDigits must exclude it.
                setBody(VerifyCodeBody("+7$phoneDigits", code, name, avatarIndex, preset))
            }
            if (resp.status.value in 200..299) {
                ApiResult.Ok(resp.body<AuthResponse>())
            } else {
                val err = resp.body<ErrorResponse>().error
                // A blank error falls back to the status, e.g. "http_404".
                ApiResult.Fail(err.ifBlank { "http_${resp.status.value}" })
            }
        } catch (_: Throwable) {
            // Any throw, including a non-JSON error body, becomes "network".
            ApiResult.Fail("network")
        }
        // Saved outside the try, so save failures propagate rather than becoming Fail.
        if (r is ApiResult.Ok) {
            setSessionToken(r.value.token)
            setAccountPhone(r.value.user.phone)
        }
        return r
    }
}
