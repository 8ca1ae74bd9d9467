// Stands in for the app's server (the HTTPS host ServerApi talks to): phone-code sign-in, profile,
// phone change, sync push/pull, order attachments and the subscription session. HTTPS on
// 127.0.0.1 with the key store stubs/tls/server.p12, whose certificate the app pins
// (src/main/res/raw/delovi_server). State lives in memory only. Billing is not stood in for:
// every account stays unpaid (subscriptionEnd 0).
package com.dalrolix.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Serves the JSON API over HTTPS from an in-process server whose request threads all enter handle,
 * which sends each path to its handler through route and turns a thrown ApiError,
 * IllegalArgumentException or other exception into an `{"error": code}` reply before closing the
 * exchange. A sign-in code is kept per phone and a phone-change code per account id and phone, and
 * each is removed once it is accepted; verify then creates an account if none has that phone and
 * maps a fresh random session token to its id, which account looks up from the Bearer header on
 * later calls. Accounts, sessions and codes are read and changed under the one lock object, while
 * start and stop synchronize on the object itself to guard the server; port needs start to have
 * run, and reset empties the stored state without stopping the server.
 */
object StubServer {
    const val CODE_LENGTH = 6
    const val CODE_TTL_SECONDS = 600L
    private const val STORE_PASSWORD = "delovi-stub"

    /** Answered with [status] and `{"error": code}`. */
    private class ApiError(val status: Int, val code: String) : Exception(code)

    private class Code(val value: String, val expiresAt: Long)

    private class Account(val id: String, var phone: String, var name: String, var avatarIndex: Int, var preset: String) {
        val clients = LinkedHashMap<String, JsonObject>()
        val orders = LinkedHashMap<String, JsonObject>()
        val expenses = LinkedHashMap<String, JsonObject>()
        val attachments = HashMap<String, ByteArray>()
    }

    private val json = Json { ignoreUnknownKeys = true }
    private val random = SecureRandom()
    private val lock = Any()
    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, String>()
    private val signInCodes = HashMap<String, Code>()
    private val changeCodes = HashMap<Pair<String, String>, Code>()
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    /** Starts on 127.0.0.1:[port] (0 = any free port) and returns the bound port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        server?.let { return it.address.port }
        val httpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        httpsServer.httpsConfigurator = HttpsConfigurator(sslContext())
        httpsServer.createContext("/") { exchange -> handle(exchange) }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        httpsServer.executor = pool
        httpsServer.start()
        server = httpsServer
        executor = pool
        return httpsServer.address.port
    }

    /** Stops the server and forgets its state. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
        reset()
    }

    val port: Int get() = server?.address?.port ?: error("StubServer is not started")

    /**
     * Points the app at this server: starts it (or keeps it running) with empty state and sets
     * the system properties `delovi.server.url` (every ServerApi call) and `delovi.files.url`
     * (attachment download/delete) to https://localhost:PORT. ServerApi reads them once, so within
     * one JVM the port first chosen is bound again after a stop() (a free one if another
     * Robolectric sandbox's server still holds it). Returns that URL.
     */
    fun startForApp(): String {
        val earlier = System.getProperty("delovi.server.url")
            ?.takeIf { it.startsWith("https://localhost:") }?.substringAfterLast(':')?.toIntOrNull()
        val bound = earlier?.let { runCatching { start(it) }.getOrNull() } ?: start(0)
        val url = "https://localhost:$bound"
        reset()
        System.setProperty("delovi.server.url", url)
        System.setProperty("delovi.files.url", url)
        return url
    }

    /** Forgets every account, session, code, record and attachment. */
    fun reset() = synchronized(lock) {
        accounts.clear(); sessions.clear(); signInCodes.clear(); changeCodes.clear()
    }

    /** Key store path: system property `delovi.stub.keystore`, else stubs/tls/server.p12 under the working directory. */
    private fun sslContext(): SSLContext {
        val file = File(System.getProperty("delovi.stub.keystore") ?: "stubs/tls/server.p12")
        val keyStore = KeyStore.getInstance("PKCS12")
        file.inputStream().use { keyStore.load(it, STORE_PASSWORD.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, STORE_PASSWORD.toCharArray())
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun handle(exchange: HttpExchange) {
        try {
            route(exchange)
        } catch (e: ApiError) {
            respondJson(exchange, e.status, buildJsonObject { put("error", e.code) })
        } catch (e: IllegalArgumentException) {
            // Bodies that are not JSON or hold a field of the wrong kind.
            respondJson(exchange, 400, buildJsonObject { put("error", "bad_request") })
        } catch (e: Exception) {
            respondJson(exchange, 500, buildJsonObject { put("error", "server_error") })
        } finally {
            exchange.close()
        }
    }

    private fun route(ex: HttpExchange) {
        val method = ex.requestMethod
        val path = ex.requestURI.path
        val parts = path.trim('/').split('/')
        when {
            path == "/v1/auth/request-code" -> post(method) { requestSignInCode(readObject(ex)) }.let { respondJson(ex, 200, it) }
            path == "/v1/auth/verify" -> post(method) { verify(readObject(ex)) }.let { respondJson(ex, 200, it) }
            path == "/v1/phone/change/request" -> post(method) { requestChangeCode(account(ex), readObject(ex)) }.let { respondJson(ex, 200, it) }
            path == "/v1/phone/change/confirm" -> post(method) { confirmChange(account(ex), readObject(ex)) }.let { respondJson(ex, 200, it) }
            path == "/v1/me" -> {
                if (method != "GET") throw ApiError(405, "method_not_allowed")
                respondJson(ex, 200, account(ex).let { synchronized(lock) { userJson(it) } })
            }
            path == "/v1/me/update" -> post(method) { updateProfile(account(ex), readObject(ex)) }.let { respondJson(ex, 200, it) }
            path == "/v1/sync/push" -> post(method) { push(account(ex), readObject(ex)) }.let { respondJson(ex, 200, it) }
            path == "/v1/sync/pull" -> {
                if (method != "GET") throw ApiError(405, "method_not_allowed")
                respondJson(ex, 200, pull(account(ex)))
            }
            path == "/v1/subscription/session" -> post(method) { subscriptionSession(account(ex)) }.let { respondJson(ex, 200, it) }
            parts.size == 4 && parts[0] == "v1" && parts[1] == "attachments" -> attachment(ex, account(ex), parts[2] + "/" + parts[3])
            else -> throw ApiError(404, "not_found")
        }
    }

    private inline fun post(method: String, block: () -> JsonObject): JsonObject {
        if (method != "POST") throw ApiError(405, "method_not_allowed")
        return block()
    }

    // ── Auth ────────────────────────────────────────────────────────────────

    private fun requestSignInCode(body: JsonObject): JsonObject {
        val phone = phoneOf(body)
        val code = newCode()
        synchronized(lock) { signInCodes[phone] = code }
        return codeSent(code)
    }

    private fun verify(body: JsonObject): JsonObject {
        val phone = phoneOf(body)
        val given = body.string("code")
        synchronized(lock) {
            checkCode(signInCodes[phone], given)
            signInCodes.remove(phone)
            val account = accounts.values.firstOrNull { it.phone == phone } ?: Account(
                id = token(8), phone = phone,
                name = body.string("name"),
                avatarIndex = body["avatarIndex"]?.jsonPrimitive?.intOrNull ?: 0,
                preset = body.string("preset").ifBlank { "NONE" },
            ).also { accounts[it.id] = it }
            val session = token(24)
            sessions[session] = account.id
            return buildJsonObject {
                put("token", session)
                put("user", userJson(account))
            }
        }
    }

    private fun requestChangeCode(account: Account, body: JsonObject): JsonObject {
        val phone = phoneOf(body)
        val code = newCode()
        synchronized(lock) {
            checkPhoneFree(account, phone)
            changeCodes[account.id to phone] = code
        }
        return codeSent(code)
    }

    private fun confirmChange(account: Account, body: JsonObject): JsonObject {
        val phone = phoneOf(body)
        synchronized(lock) {
            checkCode(changeCodes[account.id to phone], body.string("code"))
            checkPhoneFree(account, phone)
            changeCodes.remove(account.id to phone)
            account.phone = phone
            return buildJsonObject { put("status", "ok"); put("phone", phone) }
        }
    }

    private fun checkPhoneFree(account: Account, phone: String) {
        if (accounts.values.any { it.id != account.id && it.phone == phone }) throw ApiError(409, "phone_taken")
    }

    private fun checkCode(code: Code?, given: String) {
        if (code == null) throw ApiError(400, "code_not_requested")
        if (System.currentTimeMillis() > code.expiresAt) throw ApiError(400, "code_expired")
        if (code.value != given.trim()) throw ApiError(400, "invalid_code")
    }

    private fun newCode() = Code(
        value = (1..CODE_LENGTH).map { random.nextInt(10) }.joinToString(""),
        expiresAt = System.currentTimeMillis() + CODE_TTL_SECONDS * 1000,
    )

    /** RequestCodeResponse: its numbers travel as strings; SMS can't be sent here, so the code comes back as devCode. */
    private fun codeSent(code: Code) = buildJsonObject {
        put("status", "sent")
        put("ttlSeconds", CODE_TTL_SECONDS.toString())
        put("codeLength", CODE_LENGTH.toString())
        put("devCode", code.value)
    }

    private fun phoneOf(body: JsonObject): String {
        val phone = body.string("phone").trim()
        if (!Regex("\\+\\d{10,15}").matches(phone)) throw ApiError(400, "invalid_phone")
        return phone
    }

    private fun account(ex: HttpExchange): Account {
        val header = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val session = header.removePrefix("Bearer ").trim()
        if (!header.startsWith("Bearer ") || session.isEmpty()) throw ApiError(401, "unauthorized")
        return synchronized(lock) { sessions[session]?.let { accounts[it] } } ?: throw ApiError(401, "unauthorized")
    }

    // ── Profile ─────────────────────────────────────────────────────────────

    /** UserDto. No payment is ever taken here, so the subscription end stays 0 (unpaid). */
    private fun userJson(a: Account) = buildJsonObject {
        put("id", a.id)
        put("phone", a.phone)
        put("name", a.name)
        put("avatarIndex", a.avatarIndex)
        put("preset", a.preset)
        put("subscriptionEnd", 0L)
    }

    private fun updateProfile(account: Account, body: JsonObject): JsonObject = synchronized(lock) {
        (body["name"] as? JsonPrimitive)?.takeIf { it.isString }?.let { account.name = it.content }
        body["avatarIndex"]?.jsonPrimitive?.intOrNull?.let { account.avatarIndex = it }
        (body["preset"] as? JsonPrimitive)?.takeIf { it.isString }?.let { account.preset = it.content }
        userJson(account)
    }

    private fun subscriptionSession(account: Account): JsonObject =
        buildJsonObject { put("url", "https://localhost:$port/subscribe?session=${account.id}-${token(8)}") }

    // ── Sync ────────────────────────────────────────────────────────────────

    private fun push(account: Account, body: JsonObject): JsonObject = synchronized(lock) {
        if (body["full"]?.jsonPrimitive?.booleanOrNull == true) {
            account.clients.clear(); account.orders.clear(); account.expenses.clear()
        }
        store(account.clients, body["clients"], body["deletedClients"])
        store(account.orders, body["orders"], body["deletedOrders"])
        store(account.expenses, body["expenses"], body["deletedExpenses"])
        buildJsonObject { put("status", "ok"); put("phone", account.phone) }
    }

    private fun store(target: LinkedHashMap<String, JsonObject>, records: JsonElement?, deleted: JsonElement?) {
        records?.jsonArray?.forEach { record ->
            val obj = record.jsonObject
            val id = obj["id"]?.jsonPrimitive?.content ?: throw ApiError(400, "missing_id")
            target[id] = obj
        }
        deleted?.jsonArray?.forEach { target.remove(it.jsonPrimitive.content) }
    }

    /** SyncPayload with everything the account has stored; nothing is reported deleted. */
    private fun pull(account: Account): JsonObject = synchronized(lock) {
        buildJsonObject {
            put("clients", JsonArray(account.clients.values.toList()))
            put("orders", JsonArray(account.orders.values.toList()))
            put("expenses", JsonArray(account.expenses.values.toList()))
            put("deletedClients", JsonArray(emptyList()))
            put("deletedOrders", JsonArray(emptyList()))
            put("deletedExpenses", JsonArray(emptyList()))
            put("full", false)
        }
    }

    // ── Attachments ─────────────────────────────────────────────────────────

    private fun attachment(ex: HttpExchange, account: Account, key: String) {
        when (ex.requestMethod) {
            "PUT" -> {
                val bytes = ex.requestBody.readBytes()
                synchronized(lock) { account.attachments[key] = bytes }
                respondJson(ex, 200, buildJsonObject { put("status", "ok") })
            }
            "GET" -> {
                val bytes = synchronized(lock) { account.attachments[key] } ?: throw ApiError(404, "not_found")
                ex.responseHeaders.set("Content-Type", "application/octet-stream")
                ex.responseHeaders.set("Connection", "close")
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
            "DELETE" -> {
                synchronized(lock) { account.attachments.remove(key) } ?: throw ApiError(404, "not_found")
                respondJson(ex, 200, buildJsonObject { put("status", "ok") })
            }
            else -> throw ApiError(405, "method_not_allowed")
        }
    }

    // ── Plumbing ────────────────────────────────────────────────────────────

    private fun readObject(ex: HttpExchange): JsonObject = try {
        json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as? JsonObject
            ?: throw ApiError(400, "bad_request")
    } catch (e: kotlinx.serialization.SerializationException) {
        throw ApiError(400, "bad_request")
    }

    private fun JsonObject.string(key: String): String =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""

    private fun respondJson(ex: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        // No kept-alive connections: a client kept across server restarts never meets a dead one.
        ex.responseHeaders.set("Connection", "close")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun token(bytes: Int): String {
        val b = ByteArray(bytes).also(random::nextBytes)
        return b.joinToString("") { "%02x".format(it) }
    }
}

/** Runs the server alone until killed: `main [port]`, port 8443 when not given. */
fun main(args: Array<String>) {
    val port = StubServer.start(args.firstOrNull()?.toInt() ?: 8443)
    println("Stub server on https://localhost:$port")
    Thread.currentThread().join()
}
