package com.dalrolix.app.data.network

import com.dalrolix.app.platform.AppSettings
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

object ServerApi {
    const val BASE_URL = "https://203.0.113.10:8443"

    private const val KEY_TOKEN = "server_session_token"
    private const val KEY_PHONE = "server_account_phone"

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // Built lazily on first use.
    private val client by lazy {
        HttpClient {
            applyTlsPinning(this)
            install(ContentNegotiation) { json(json) }
        }
    }

    /**
     * Read from AppSettings on every access and never cached here, so a sign-out shows up
     * immediately.
     */
    var sessionToken: String?
        get() = AppSettings.getString(KEY_TOKEN)
        private set(value) { AppSettings.putString(KEY_TOKEN, value) }

    var accountPhone: String?
        get() = AppSettings.getString(KEY_PHONE)
        private set(value) { AppSettings.putString(KEY_PHONE, value) }

    /**
     * A blank token counts as signed out, the same as a missing one.
     */
    val isAuthorized: Boolean get() = !sessionToken.isNullOrBlank()

    fun signOut() {
        sessionToken = null
        accountPhone = null
    }

    /**
     * Any thrown exception, including a failed connection or an error body that is not valid JSON,
     * becomes Fail("network").
     */
    suspend fun requestCode(phoneDigits: String): ApiResult<RequestCodeResponse> = runCatching {
        val response = client.post("$BASE_URL/v1/auth/request-code") {
            contentType(ContentType.Application.Json)
            // The caller passes digits without the "+7" prefix: "9001234567" is sent as
            // "+79001234567".
            setBody(RequestCodeBody("+7$phoneDigits"))
        }
        if (response.status.value in 200..299) {
            ApiResult.Ok(response.body<RequestCodeResponse>())
        } else {
            // A blank server error falls back to the HTTP status code.
            val err = response.body<ErrorResponse>()
            ApiResult.Fail(err.error.ifBlank { "http_${response.status.value}" })
        }
    }.getOrElse { ApiResult.Fail("network") }

}
