package com.dalrolix.app.data.network

import com.dalrolix.app.data.manager.BackupManager
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderStatus
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode

object ServerApi {

    const val SERVER_URL = "https://203.0.113.126:8443"

    // ── Public API ────────────────────────────────────────────

    // Скачать аттачмент с сервера по orderId + attachmentId
    suspend fun downloadAttachment(orderId: String, attachmentId: String): ByteArray? {
        val token = getSessionToken() ?: return null
        return try {
            // Both IDs go into the path as given, so they must not contain '/' or other characters
            // that change the URL.
            val resp = client.get("$SERVER_URL/v1/attachments/$orderId/$attachmentId") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            // Any status other than 200, including other 2xx codes, gives null, the same result as
            // a missing token or a thrown error.
            if (resp.status != HttpStatusCode.OK) return null
            resp.body<ByteArray>()
        } catch (_: Throwable) { null }
    }

    // Удалить аттачмент с сервера
    suspend fun deleteAttachment(orderId: String, attachmentId: String) {
        // With no session token nothing is sent, and in every case callers get no result showing
        // whether the delete happened.
        val token = getSessionToken() ?: return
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
     * Status travels as the enum name, so renaming an OrderStatus constant changes what
     * orderFromDto can read back. Items, extra fields and attachments are sent as JSON strings
     * built by BackupManager.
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
     * The isIncome flag is sent as 1L or 0L rather than a boolean.
     */
    private fun expenseToDto(e: Expense) = ExpenseDto(
        id        = e.id,
        amount    = e.amount,
        note      = e.note,
        createdAt = e.createdAt,
        isIncome  = if (e.isIncome) 1L else 0L
    )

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
     * An unknown status name makes valueOf throw, and the order then falls back to OrderStatus.NEW
     * instead of failing. reminderFrequency is narrowed from Long with toInt, so values outside
     * the Int range wrap.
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
}
