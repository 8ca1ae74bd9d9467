package com.dalrolix.app.data.network

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

object ServerApi {

    // Получить URL страницы платной подписки. Без сессии, при ответе не 200 или ошибке вернёт null.
    suspend fun subscriptionSiteUrl(): String? {
        // Without a session token, no request is sent.
        val token = getSessionToken() ?: return null
        return try {
            val builder = HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url("https://203.0.113.10:8443/v1/subscription/session")
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            val response: HttpResponse = client.request(builder)
            // Only an exact 200 counts; any other status, including other 2xx codes, returns null.
            if (response.status != HttpStatusCode.OK) {
                return null
            }
            // A body that fails to parse as SubscriptionSessionResponse throws into the catch
            // below, so it also yields null.
            response.body<SubscriptionSessionResponse>().url
        } catch (e: Throwable) {
            null
        }
    }

    // Залить файл-вложение по предвыданному id [attachmentId] ордера [orderId].
    // Нет сессии/офлайн/ошибка — false.
    suspend fun uploadAttachment(
        orderId: String,
        attachmentId: String,
        bytes: ByteArray,
    ): Boolean {
        val token = getSessionToken() ?: return false
        return try {
            val builder = HttpRequestBuilder().apply {
                method = HttpMethod.Put
                url("https://203.0.113.10:8443/v1/attachments/$orderId/$attachmentId")
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.OctetStream)
                setBody(bytes)
            }
            // Success means exactly 200; a 201 or 204 from the server is reported as false.
            client.request(builder).status == HttpStatusCode.OK
        } catch (e: Throwable) {
            false
        }
    }
}
