/*
 * Wraps the app's HTTPS calls to its server in one singleton: phone-code sign-in, phone change,
 * profile, two-way sync, a subscription page link and order attachments. All of these calls share
 * one lazily built Ktor client that speaks JSON through the shared Json configuration. Sign-in
 * runs requestCode and then verifyCode. A successful verifyCode writes the session token and phone
 * into AppSettings, and every other call reads that token back and sends it as a Bearer header.
 * The sync and profile calls return ApiResult values, while the subscription and attachment calls
 * return null, false or nothing; the DTO mappers convert local Client, Order and Expense models to
 * and from the flat wire types used by pushSync and pullSync.
 */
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
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.client.request.bearerAuth
import io.ktor.http.isSuccess
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.Order
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.client.request.prepareGet
import kotlin.text.isBlank
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import com.dalrolix.app.data.manager.BackupManager
import com.dalrolix.app.data.model.OrderStatus
import io.ktor.client.request.delete
import kotlinx.serialization.Serializable
import io.ktor.client.engine.cio.CIO

/**
 * HTTPS istemcisi (Ktor).
 * Giriş gerektiren çağrılar token yoksa erken döner ("unauthorized");
 * network=bağlanamadı, http_xxx=sunucu kabul etmedi.
 * All responses are decoded into local DTOs and never
 * leak Ktor exception types outside this file.
 */
@Suppress("unused")
object ServerApi {

    // Server address: the JVM property delovi.server.url, else the production host.
    val BASE_URL: String get() = System.getProperty("delovi.server.url") ?: "https://203.0.113.10:8443"

    /**
     * Keys under which the session token and account phone are kept in AppSettings. Changing them
     * leaves values saved under the old keys unread.
     */
    private const val KEY_TOKEN = "server_session_token"
    private const val KEY_PHONE = "server_account_phone"

    /**
     * ignoreUnknownKeys lets replies carry fields the DTOs lack without failing to decode.
     * encodeDefaults sends default-valued fields too, so RequestCodeBody("+79001234567") still
     * sends purpose "register".
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // Built lazily on first use.
    private val client by lazy {
        // One client is shared by every request. It is created on the first call that touches it,
        // with applyTlsPinning() and JSON content negotiation using the Json above.
        HttpClient(CIO) {
            applyTlsPinning()
            install(ContentNegotiation) { json(json) }
        }
    }

    /**
     * Each read goes to AppSettings, and this object holds no copy. Only this object can write it,
     * through verifyCode and signOut.
     */
    var sessionToken: String?
        get() = AppSettings.getString(KEY_TOKEN)
        private set(value) { AppSettings.putString(KEY_TOKEN, value) }

    /**
     * Set by verifyCode from the returned user and by confirmPhoneChange from its reply, and
     * cleared by signOut.
     */
    var accountPhone: String?
        get() = AppSettings.getString(KEY_PHONE)
        private set(value) { AppSettings.putString(KEY_PHONE, value) }

    /**
     * False for a null token and also for an empty or whitespace-only one. The request methods
     * stop early only when the token is null.
     */
    val isAuthorized: Boolean get() = !sessionToken.isNullOrBlank()

    /**
     * Only clears the stored token and phone; no request is sent to the server.
     */
    fun signOut() {
        sessionToken = null
        accountPhone = null
    }

    /**
     * No session is needed here. The digits get a +7 prefix, so 9001234567 is sent as
     * +79001234567. A non-2xx reply must still decode as ErrorResponse; if that decoding throws,
     * runCatching turns it into Fail("network") just like a connection error.
     */
    suspend fun requestCode(phoneDigits: String): ApiResult<RequestCodeResponse> = runCatching {
        val response = client.post("$BASE_URL/v1/auth/request-code") {
            contentType(ContentType.Application.Json)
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

    /**
     * Авторизованный POST с Bearer access-token'ом. При 2xx парсит ответ в [RequestCodeResponse].
     * При любом не-2xx парсит [ErrorResponse] и возвращает [ApiResult.Fail] с
     * machine-readable `error`-кодом (или `http_<status>`, если он пустой).
     * Без токена — `unauthorized`, при исключении — `network`.
     */
    suspend fun requestPhoneChangeCode(newPhoneDigits: String): ApiResult<RequestCodeResponse> {
        // The body is built before the token check. Purpose "change" replaces the "register"
        // default of RequestCodeBody.
        val body = RequestCodeBody(phone = "+7$newPhoneDigits", purpose = "change")
        val sessionToken = sessionToken ?: return ApiResult.Fail("unauthorized")
        return runCatching {
            val response = client.post("$BASE_URL/v1/phone/change/request") {
                contentType(ContentType.Application.Json)
                header(HttpHeaders.Authorization, "Bearer $sessionToken")
                setBody(body)
            }
            if (response.status.value in 200..299) {
                ApiResult.Ok(response.body<RequestCodeResponse>())
            } else {
                val error = response.body<ErrorResponse>().error
                ApiResult.Fail(error.ifBlank { "http_" + response.status.value })
            }
        }.getOrElse { ApiResult.Fail("network") }
    }

    // Posts the phone code to the server and maps the reply to an ApiResult, then stores the
    // session token and phone when the reply is successful.
    suspend fun verifyCode(
        phoneDigits: String,
        code: String,
        name: String,
        avatarIndex: Int,
        preset: String?,
    ): ApiResult<AuthResponse> {
        // This try/catch does the job runCatching does elsewhere: any throw, including a failed
        // decode of an error body, becomes "network". A null preset is sent as "NONE".
        val result = try {
            val resp = client.post("$BASE_URL/v1/auth/verify") {
                contentType(ContentType.Application.Json)
                setBody(VerifyCodeBody("+7$phoneDigits", code, name, avatarIndex, preset ?: "NONE"))
            }
            if (resp.status.value in 200..299) {
                ApiResult.Ok(resp.body<AuthResponse>())
            } else {
                val err = resp.body<ErrorResponse>().error
                ApiResult.Fail(err.ifBlank { "http_${resp.status.value}" })
            }
        } catch (_: Throwable) {
            ApiResult.Fail("network")
        }
        // Only a successful reply touches stored state, so a failed verification leaves any
        // earlier session and phone in place.
        if (result is ApiResult.Ok) {
            sessionToken = result.value.token
            accountPhone = result.value.user.phone
        }
        return result
    }

    /**
     * Confirms the change of the account phone to +7 followed by [newPhoneDigits] using [code].
     * On success the new phone is stored for the account.
     */
    suspend fun confirmPhoneChange(newPhoneDigits: String, code: String): ApiResult<StatusResponse> {
        val token = sessionToken ?: return ApiResult.Fail("unauthorized")
        val result = runCatching<ApiResult<StatusResponse>> {
            val response = client.post("$BASE_URL/v1/phone/change/confirm") {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                // Only phone and code are given. Because encodeDefaults is on, name "",
                // avatarIndex 0 and preset "NONE" go out as well.
                setBody(VerifyCodeBody(phone = "+7$newPhoneDigits", code = code))
            }
            // isSuccess() tests the same 200..299 range that the other methods check by hand.
            if (response.status.isSuccess()) {
                ApiResult.Ok(response.body<StatusResponse>())
            } else {
                val msg = response.body<ErrorResponse>().error
                ApiResult.Fail(msg.ifBlank { "http_${response.status.value}" })
            }
        }.getOrElse { ApiResult.Fail("network") }
        // The stored phone is taken from the server's reply, not from newPhoneDigits.
        if (result is ApiResult.Ok) {
            accountPhone = result.value.phone
        }
        return result
    }

    /**
     * Sends the name, avatar index and preset with the session token and returns the server's
     * updated user; a null preset goes out as "NONE". Unlike verifyCode, nothing is stored locally
     * on success.
     */
    suspend fun updateProfile(
        name: String,
        avatarIndex: Int,
        preset: String?
    ): ApiResult<UserDto> {
        val body = UpdateProfileBody(name, avatarIndex, preset ?: "NONE")
        val token = sessionToken ?: return ApiResult.Fail("unauthorized")
        return runCatching {
            val response = client.post("$BASE_URL/v1/me/update") {
                contentType(ContentType.Application.Json)
                header(HttpHeaders.Authorization, "Bearer $token")
                setBody(body)
            }
            if (response.status.value in 200..299) {
                ApiResult.Ok(response.body<UserDto>())
            } else {
                // Fall back to the HTTP status when the server gives no error text
                val error = response.body<ErrorResponse>().error
                ApiResult.Fail(error.ifBlank { "http_${response.status.value}" })
            }
        }.getOrElse { ApiResult.Fail("network") }
    }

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
        // The payload is mapped before the token check, so the DTO conversion runs even when the
        // call then stops with "unauthorized". Deleted-id lists are passed through unchanged, and
        // full is sent as given.
        val payload = SyncPayload(
            clients.map(::clientToDto),
            orders.map(::orderToDto),
            expenses.map(::expenseToDto),
            deletedClients,
            deletedOrders,
            deletedExpenses,
            full,
        )
        val token = sessionToken ?: return ApiResult.Fail("unauthorized")
        return try {
            val response = client.post("$BASE_URL/v1/sync/push") {
                contentType(ContentType.Application.Json)
                header(HttpHeaders.Authorization, "Bearer $token")
                setBody(payload)
            }
            // Any 2xx status counts as accepted, and the decoded StatusResponse is returned as is.
            if (response.status.value in 200..299) ApiResult.Ok(response.body<StatusResponse>())
            else ApiResult.Fail(response.body<ErrorResponse>().error.ifBlank { "http_${response.status.value}" })
        } catch (_: Throwable) { ApiResult.Fail("network") }
    }

    // ─── Pull sync ───

    suspend fun pullSync(): ApiResult<SyncPayload> {
        // Unlike pushSync, only an exact 200 counts as success. Any other status, other 2xx codes
        // included, takes the error branch. A pulled client or order without an id fails decoding
        // and ends as "network".
        val token = sessionToken ?: return ApiResult.Fail("unauthorized")
        return try {
            val response = client.get("$BASE_URL/v1/sync/pull") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            if (response.status == HttpStatusCode.OK) {
                ApiResult.Ok(response.body<SyncPayload>())
            } else {
                ApiResult.Fail(response.body<ErrorResponse>().error.ifBlank { "http_${response.status.value}" })
            }
        } catch (e: Throwable) { ApiResult.Fail("network") }
    }

    // Loads the signed-in user's profile; any thrown error is reported as "network".
    suspend fun fetchMe(): ApiResult<UserDto> {
        val sess = sessionToken ?: return ApiResult.Fail("unauthorized")
        return try {
            // prepareGet builds a statement that execute() then sends. Only 200 counts as success,
            // and a blank reason yields http_<code>: a 404 with an empty error gives "http_404".
            val stmt = client.prepareGet("$BASE_URL/v1/me") {
                header(HttpHeaders.Authorization, "Bearer $sess")
            }
            val resp = stmt.execute()
            if (resp.status == HttpStatusCode.OK) {
                ApiResult.Ok(resp.body<UserDto>())
            } else {
                val code = resp.status.value
                val reason = resp.body<ErrorResponse>().error
                ApiResult.Fail(if (reason.isBlank()) "http_$code" else reason)
            }
        } catch (_: Throwable) {
            ApiResult.Fail("network")
        }
    }

    // Получить URL страницы платной подписки. Без сессии, при ответе не 200 или ошибке вернёт null.
    suspend fun subscriptionSiteUrl(): String? {
        // The POST carries no body, only the Bearer header. The url field is returned exactly as
        // decoded.
        val token = sessionToken ?: return null
        return try {
            val builder = HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url("$BASE_URL/v1/subscription/session")
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            val response: HttpResponse = client.request(builder)
            if (response.status != HttpStatusCode.OK) {
                return null
            }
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
        // The bytes go raw as application/octet-stream to BASE_URL. Only an exact 200 returns
        // true, so a 201 or 204 reply yields false.
        val token = sessionToken ?: return false
        return try {
            val builder = HttpRequestBuilder().apply {
                method = HttpMethod.Put
                url("$BASE_URL/v1/attachments/$orderId/$attachmentId")
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.OctetStream)
                setBody(bytes)
            }
            client.request(builder).status == HttpStatusCode.OK
        } catch (e: Throwable) {
            false
        }
    }

    // Attachment host: the JVM property delovi.files.url, else the production file host.
    val SERVER_URL: String get() = System.getProperty("delovi.files.url") ?: "https://203.0.113.126:8443"

    // ── Public API ────────────────────────────────────────────

    // Скачать аттачмент с сервера по orderId + attachmentId
    suspend fun downloadAttachment(orderId: String, attachmentId: String): ByteArray? {
        // Reads from SERVER_URL, not BASE_URL. Any status other than 200 returns null; otherwise
        // the whole body is loaded into memory as one ByteArray.
        val token = sessionToken ?: return null
        return try {
            val resp = client.get("$SERVER_URL/v1/attachments/$orderId/$attachmentId") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            if (resp.status != HttpStatusCode.OK) return null
            resp.body<ByteArray>()
        } catch (_: Throwable) { null }
    }

    // Удалить аттачмент с сервера
    suspend fun deleteAttachment(orderId: String, attachmentId: String) {
        // Without a session no request is made. The response status is not checked and every
        // thrown error is swallowed, so the caller cannot tell whether the file was removed.
        val token = sessionToken ?: return
        try {
            client.delete("$SERVER_URL/v1/attachments/$orderId/$attachmentId") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
        } catch (_: Throwable) {}
    }

    // ── Serialization helpers ─────────────────────────────────

    private fun clientToDto(c: Client) = ClientDto(
        id             = c.id,
        name           = c.name,
        phone          = c.phone,
        address        = c.address,
        equipmentModel = c.equipmentModel,
        notes          = c.notes,
        extraFields    = BackupManager.serializeExtraFieldsJson(c.extraFields),
        createdAt      = c.createdAt
    )

    /**
     * Items, extra fields and attachments travel as JSON strings built by BackupManager, matching
     * the "[]" defaults of OrderDto. Status is sent as the enum constant's name, and
     * reminderFrequency is widened from Int to Long.
     */
    private fun orderToDto(o: Order) = OrderDto(
        id                = o.id,
        clientId          = o.clientId,
        clientName        = o.clientName,
        clientPhone       = o.clientPhone,
        address           = o.address,
        equipmentModel    = o.equipmentModel,
        title             = o.title,
        description       = o.description,
        scheduledDate     = o.scheduledDate,
        scheduledTime     = o.scheduledTime,
        status            = o.status.name,
        items             = BackupManager.serializeItemsJson(o.items),
        laborFee          = o.laborFee,
        reminderFrequency = o.reminderFrequency.toLong(),
        warranty          = o.warranty,
        extraFields       = BackupManager.serializeExtraFieldsJson(o.extraFields),
        attachments       = BackupManager.serializeAttachmentsJson(o.attachments),
        amountPaid        = o.amountPaid,
        createdAt         = o.createdAt,
        completedAt       = o.completedAt
    )

    /**
     * isIncome is sent as a number: true becomes 1 and false becomes 0.
     */
    private fun expenseToDto(e: Expense) = ExpenseDto(
        id        = e.id,
        amount    = e.amount,
        note      = e.note,
        createdAt = e.createdAt,
        isIncome  = if (e.isIncome) 1L else 0L
    )

    /**
     * Mirrors clientToDto; extraFields is parsed back from its JSON string by BackupManager.
     */
    fun clientFromDto(d: ClientDto) = Client(
        id             = d.id,
        name           = d.name,
        phone          = d.phone,
        address        = d.address,
        equipmentModel = d.equipmentModel,
        notes          = d.notes,
        extraFields    = BackupManager.parseExtraFieldsJson(d.extraFields),
        createdAt      = d.createdAt
    )

    /**
     * valueOf is case-sensitive, so any status that does not exactly match an OrderStatus
     * constant, such as a lower-case spelling, throws and falls back to NEW. reminderFrequency is
     * narrowed with toInt(), which keeps only the low 32 bits of the Long.
     */
    fun orderFromDto(d: OrderDto) = Order(
        id                = d.id,
        clientId          = d.clientId,
        clientName        = d.clientName,
        clientPhone       = d.clientPhone,
        address           = d.address,
        equipmentModel    = d.equipmentModel,
        title             = d.title,
        description       = d.description,
        scheduledDate     = d.scheduledDate,
        scheduledTime     = d.scheduledTime,
        status            = runCatching { OrderStatus.valueOf(d.status) }.getOrDefault(OrderStatus.NEW),
        items             = BackupManager.parseItemsJson(d.items),
        laborFee          = d.laborFee,
        reminderFrequency = d.reminderFrequency.toInt(),
        warranty          = d.warranty,
        extraFields       = BackupManager.parseExtraFieldsJson(d.extraFields),
        attachments       = BackupManager.parseAttachmentsJson(d.attachments),
        amountPaid        = d.amountPaid,
        createdAt         = d.createdAt,
        completedAt       = d.completedAt
    )

    // ===== DTO'lar =====
    @Serializable data class AuthResponse(val token: String, val user: UserDto)

    /**
     * Any non-zero isIncome reads as income, so 1 and 2 both give true and only 0 gives false.
     * Arguments are positional, in the order of Expense's constructor.
     */
    fun expenseFromDto(d: ExpenseDto): Expense = Expense(d.id, d.amount, d.note, d.createdAt, d.isIncome != 0L)

    // ===== Çekirdek =====

    sealed class ApiResult<out T> {
        // Carries the decoded reply body of a successful call.
        data class Ok<T>(val value: T) : ApiResult<T>()
        // The error is the server's error text, http_<status>, "network" or "unauthorized".
        // Because it extends ApiResult<Nothing> and T is covariant, a Fail fits any ApiResult<T>
        // return type.
        data class Fail(val error: String) : ApiResult<Nothing>()
    }

    private suspend inline fun <reified Req, reified Res> post(
        path: String, body: Req, needsAuth: Boolean
    ): ApiResult<Res> {
        val token = if (needsAuth) sessionToken ?: return ApiResult.Fail("unauthorized") else null
        return try {
            val resp: HttpResponse = client.post("$BASE_URL$path") {
                contentType(ContentType.Application.Json)
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                setBody(body)
            }
            if (resp.status.value in 200..299) {
                ApiResult.Ok(resp.body<Res>())
            } else {
                val err = resp.body<ErrorResponse>().error
                ApiResult.Fail(err.ifBlank { "http_${resp.status.value}" })
            }
        } catch (e: Throwable) {
            ApiResult.Fail("network")
        }
    }

    /**
     * Only id is required. Every other field has a default, so a sparse server record still
     * decodes, while one without an id fails.
     */
    @Serializable
    data class ClientDto(
        val id: String,
        val name: String = "",
        val phone: String = "",
        val address: String = "",
        val equipmentModel: String = "",
        val notes: String = "",
        val extraFields: String = "[]",
        val createdAt: Long = 0L
    )

    /**
     * The empty default lets a reply without an error field still decode. The callers then turn
     * that empty text into http_<status>.
     */
    @Serializable
    data class ErrorResponse(
        val error: String = ""
    )

    // ---- DTO ----

    @Serializable data class ExpenseDto(
        val id: String, val amount: Long = 0L, val note: String = "",
        val createdAt: Long = 0L, val isIncome: Long = 0L
    )

    /**
     * Only id is required; missing keys take defaults such as status "NEW" and reminderFrequency
     * 1, and clientId may be null.
     */
    @Serializable
    data class OrderDto(
        val id: String,
        val clientId: String? = null,
        val clientName: String = "",
        val clientPhone: String = "",
        val address: String = "",
        val equipmentModel: String = "",
        val title: String = "",
        val description: String = "",
        val scheduledDate: String = "",
        val scheduledTime: String = "",
        val status: String = "NEW",
        val items: String = "[]",      // JSON string of list
        val laborFee: Long = 0,
        val reminderFrequency: Long = 1,
        val warranty: String = "",
        val extraFields: String = "[]",  // JSON string of list
        val attachments: String = "[]",  // JSON string of list
        val amountPaid: Long = 0,
        val createdAt: Long = 0L,
        val completedAt: Long = 0L
    )

    /**
     * purpose defaults to "register"; requestPhoneChangeCode overrides it with "change".
     */
    @Serializable
    data class RequestCodeBody(
        val phone: String,
        val purpose: String = "register",
    )

    /**
     * ttlSeconds and codeLength arrive as strings and default to "600" and "6" when absent. For
     * codeLengthInt, "12" gives 8, "3" gives 4 and a non-numeric value gives 6.
     */
    @Serializable
    data class RequestCodeResponse(
        val status: String = "",
        val ttlSeconds: String = "600",
        val codeLength: String = "6",
        val devCode: String? = null,
    ) {
        // Parsed code length clamped to 4..8; falls back to 6 when not a number.
        val codeLengthInt: Int get() = codeLength.toIntOrNull()?.coerceIn(4, 8) ?: 6
    }

    // Serializable response types of the network API.
    @Serializable
    data class StatusResponse(
        val status: String = "",
        val phone: String = "",
    )

    /**
     * Decoded by subscriptionSiteUrl, which hands the url to its caller unchanged.
     */
    @Serializable
    data class SubscriptionSessionResponse(
        val url: String = "",
    )

    /**
     * Holds the wire types. Every SyncPayload field has a default, so JSON that omits a key decodes as
     * an empty list or false.
     */
    // Carries lists of clients, orders and expenses, their deleted ids, and a full-sync flag.
    @Serializable
    data class SyncPayload(
        val clients: List<ClientDto> = emptyList(),
        val orders: List<OrderDto> = emptyList(),
        val expenses: List<ExpenseDto> = emptyList(),
        val deletedClients: List<String> = emptyList(),
        val deletedOrders: List<String> = emptyList(),
        val deletedExpenses: List<String> = emptyList(),
        val full: Boolean = false
    )

    /**
     * id and phone are required, so a profile reply missing either fails decoding, and the calling
     * method reports "network".
     */
    @Serializable
    data class UserDto(
        val id: String,
        val phone: String,
        val name: String = "",
        val avatarIndex: Int = 0,
        val preset: String = "NONE",
        val subscriptionEnd: Long = 0
    )

    /**
     * All fields are required; updateProfile has already replaced a null preset with "NONE".
     */
    @Serializable
    data class UpdateProfileBody(
        val name: String,
        val avatarIndex: Int,
        val preset: String
    )

    // ─── DTOs for auth ────────────────────────────────────────────────────────────

    @Serializable
    data class VerifyCodeBody(
        val phone: String,
        val code: String,
        val name: String = "",
        val avatarIndex: Int = 0,
        val preset: String = "NONE"
    )
}
