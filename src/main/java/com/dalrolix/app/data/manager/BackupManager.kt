/*
 * Converts orders, clients and expenses to and from JSON backup text. It also encodes each order's
 * items, attachments and extra fields as standalone JSON strings. Every serialize call wraps one
 * array in an object that carries schemaVersion and a named key. Every deserialize call goes
 * through readEnvelope to get the array and version, then through a parse function that reads
 * money with moneyKopecks for that version. Top-level deserialization lets parse errors escape,
 * while the internal Json parsers turn any error into an empty list.
 */
package com.dalrolix.app.data.manager

import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.ItemType
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderAttachment
import com.dalrolix.app.data.model.OrderExtraField
import com.dalrolix.app.data.model.OrderItem
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.data.model.toKopecks
import com.dalrolix.app.data.util.Calendars
import com.dalrolix.app.data.util.JSONArray
import com.dalrolix.app.data.util.JSONObject
import com.dalrolix.app.platform.newId

/** Сериализация/десериализация данных для бэкапов (формат v2 с копейками). */
object BackupManager {

    /** Текущая версия формата резервной копии. */
    const val SCHEMA_VERSION = 2

    /**
     * Money fields are written as the models hold them, and the output is marked SCHEMA_VERSION.
     * deserializeOrders therefore reads them back without ruble conversion.
     */
    fun serializeOrders(orders: List<Order>): String =
        JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("orders", ordersToJsonArray(orders))
            .toString()

    /**
     * Uses the same envelope shape as serializeOrders but under the clients key. readEnvelope
     * finds this array only when the same object has no orders array.
     */
    fun serializeClients(clients: List<Client>): String =
        JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("clients", clientsToJsonArray(clients))
            .toString()

    /**
     * Expense amounts are written unchanged; parseExpenses later drops any entry whose amount
     * reads as zero or below.
     */
    fun serializeExpenses(expenses: List<Expense>): String =
        JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("expenses", expensesToJsonArray(expenses))
            .toString()

    fun deserializeOrders(jsonStr: String): List<Order> {
        // Blank input, including whitespace only, counts as no backup and gives an empty list
        // instead of a parse error.
        if (jsonStr.isBlank()) return emptyList()
        // Any parse failure, including malformed JSON or a wrong element type, throws, so the
        // caller can tell a corrupt backup from an empty one.
        val (arr, ver) = readEnvelope(jsonStr)
        return parseOrders(arr, ver)
    }

    fun deserializeClients(jsonStr: String): List<Client> {
        if (jsonStr.isBlank()) return emptyList()
        val (arr, ver) = readEnvelope(jsonStr)
        return parseClients(arr, ver)
    }

    fun deserializeExpenses(jsonStr: String): List<Expense> {
        if (jsonStr.isBlank()) return emptyList()
        val (arr, ver) = readEnvelope(jsonStr)
        return parseExpenses(arr, ver)
    }

    /**
     * Only the first non-whitespace character decides. A bare array is the version 1 layout, and
     * anything else, even a malformed string, is treated as an envelope object.
     */
    fun isLegacyFormat(jsonStr: String): Boolean = jsonStr.trimStart().startsWith("[")

    /**
     * Возвращает (массив данных, версия формата). Legacy (массив без обёртки) — версия 1,
     * суммы в рублях; без schemaVersion в обёртке — тоже версия 1.
     */
    private fun readEnvelope(jsonStr: String): Pair<JSONArray, Int> {
        // A bare array carries no schemaVersion, so it is pinned to 1 and its money values are
        // read as rubles.
        if (isLegacyFormat(jsonStr)) return JSONArray(jsonStr) to 1
        val root = JSONObject(jsonStr)
        // An envelope without schemaVersion is also read as version 1, while the serialize
        // functions here always write SCHEMA_VERSION.
        val version = root.optInt("schemaVersion", 1)
        // Keys are tried in the order orders, clients, expenses, and the first array present is
        // returned no matter which deserialize function asked. An object with none of them yields
        // an empty array, so the caller gets an empty list.
        return when {
            root.optJSONArray("orders") != null ->
                (root.optJSONArray("orders") ?: JSONArray()) to version

            root.optJSONArray("clients") != null ->
                (root.optJSONArray("clients") ?: JSONArray()) to version

            root.optJSONArray("expenses") != null ->
                (root.optJSONArray("expenses") ?: JSONArray()) to version

            else -> JSONArray() to version
        }
    }

    /**
     * Uses the same keys as the items nested in ordersToJsonArray, so parseItemsJson and
     * parseOrders read either form.
     */
    internal fun serializeItemsJson(items: List<OrderItem>): String {
        val arr = JSONArray()
        for (item in items) {
            arr.put(
                JSONObject().apply {
                    put("id", item.id)
                    put("name", item.name)
                    put("itemType", item.itemType.name)
                    put("costPrice", item.costPrice)
                    put("retailPrice", item.retailPrice)
                    put("quantity", item.quantity)
                },
            )
        }
        return arr.toString()
    }

    /**
     * Prices are read with a fixed version 2, so stored values are taken as kopecks. Any failure,
     * such as malformed JSON or a non-object element reaching getJSONObject, discards the whole
     * list and returns empty.
     */
    internal fun parseItemsJson(json: String): List<OrderItem> {
        if (json.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            buildList(arr.length()) {
                for (j in 0 until arr.length()) {
                    val io = arr.getJSONObject(j)
                    // A missing itemType defaults to MATERIAL, and a name not in ItemType also
                    // falls back to MATERIAL through runCatching around valueOf.
                    val typeStr = io.optString("itemType", "MATERIAL")
                    add(
                        OrderItem(
                            id = io.optString("id"),
                            name = io.optString("name"),
                            itemType = runCatching { ItemType.valueOf(typeStr) }.getOrDefault(ItemType.MATERIAL),
                            costPrice = io.moneyKopecks("costPrice", 2),
                            retailPrice = io.moneyKopecks("retailPrice", 2),
                            quantity = io.optInt("quantity", 1),
                        ),
                    )
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Writes the same four keys as the attachments nested in ordersToJsonArray.
     */
    internal fun serializeAttachmentsJson(attachments: List<OrderAttachment>): String {
        val arr = JSONArray()
        for (a in attachments) {
            arr.put(
                JSONObject().apply {
                    put("id", a.id)
                    put("fileName", a.fileName)
                    put("mimeType", a.mimeType)
                    put("sizeBytes", a.sizeBytes)
                },
            )
        }
        return arr.toString()
    }

    /**
     * Unlike parseItemsJson, entries that are not objects are skipped one by one. Only a failure
     * outside that, such as malformed JSON, empties the result.
     */
    internal fun parseAttachmentsJson(json: String): List<OrderAttachment> {
        if (json.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            buildList(arr.length()) {
                for (j in 0 until arr.length()) {
                    val att = arr.optJSONObject(j) ?: continue
                    add(
                        OrderAttachment(
                            id = att.optString("id"),
                            fileName = att.optString("fileName"),
                            mimeType = att.optString("mimeType", "application/octet-stream"),
                            sizeBytes = att.optLong("sizeBytes", 0L),
                        ),
                    )
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Shares serializeExtraFields with order and client backups, so all three paths write id, name
     * and value.
     */
    internal fun serializeExtraFieldsJson(fields: List<OrderExtraField>): String =
        serializeExtraFields(fields).toString()

    internal fun parseExtraFieldsJson(json: String): List<OrderExtraField> {
        if (json.isBlank()) return emptyList()
        // Errors collapse to an empty list; non-object entries are already skipped inside
        // parseExtraFields.
        return try { parseExtraFields(JSONArray(json)) } catch (_: Exception) { emptyList() }
    }

    private fun ordersToJsonArray(orders: List<Order>): JSONArray {
        val ordersArr = JSONArray()
        for (o in orders) ordersArr.put(
            JSONObject().apply {
                put("id", o.id)
                // A null clientId is written as an empty string, and parseOrders turns a blank
                // clientId back into null, so the value round-trips.
                put("clientId", o.clientId ?: "")
                put("clientName", o.clientName)
                put("clientPhone", o.clientPhone)
                put("address", o.address)
                put("equipmentModel", o.equipmentModel)
                put("title", o.title)
                put("description", o.description)
                put("scheduledDate", o.scheduledDate)
                put("scheduledTime", o.scheduledTime)
                // Status is stored by enum name, and parseOrders maps unknown names back to NEW.
                put("status", o.status.name)
                put("laborFee", o.laborFee)
                put("reminderFrequency", o.reminderFrequency)
                put("warranty", o.warranty)
                put("createdAt", o.createdAt)
                put("completedAt", o.completedAt)
                put("extraFields", serializeExtraFields(o.extraFields))
                // Attachments and items are built inline with the same keys as
                // serializeAttachmentsJson and serializeItemsJson. Changing a key means changing
                // both places and the matching parsers.
                put("attachments", JSONArray().apply {
                    for (a in o.attachments) put(JSONObject().apply {
                        put("id", a.id); put("fileName", a.fileName); put("mimeType", a.mimeType); put("sizeBytes", a.sizeBytes)
                    })
                })
                put("amountPaid", o.amountPaid)
                put("items", JSONArray().apply {
                    for (item in o.items) put(JSONObject().apply {
                        put("id", item.id); put("name", item.name); put("itemType", item.itemType.name)
                        put("costPrice", item.costPrice); put("retailPrice", item.retailPrice); put("quantity", item.quantity)
                    })
                })
            },
        )
        return ordersArr
    }

    private fun clientsToJsonArray(clients: List<Client>): JSONArray {
        val arr = JSONArray()
        for (c in clients) arr.put(
            JSONObject().apply {
                // Clients hold no money fields, which is why parseClients ignores the version.
                put("id", c.id); put("name", c.name); put("phone", c.phone); put("address", c.address)
                put("equipmentModel", c.equipmentModel)
                put("notes", c.notes)
                put("createdAt", c.createdAt)
                put("extraFields", serializeExtraFields(c.extraFields))
            },
        )
        return arr
    }

    /**
     * List order is kept, and every entry gets id, name and value keys.
     */
    private fun serializeExtraFields(fields: List<OrderExtraField>): JSONArray =
        JSONArray().also { arr ->
            fields.forEach { f ->
                arr.put(JSONObject().apply {
                    put("id", f.id); put("name", f.name); put("value", f.value)
                })
            }
        }

    private fun parseOrders(ordersArr: JSONArray, ver: Int): List<Order> =
        buildList(ordersArr.length()) {
            for (i in 0 until ordersArr.length()) {
                // Any non-object entry throws, and deserializeOrders passes that on for the whole
                // backup.
                val obj = ordersArr.getJSONObject(i)
                // Item prices follow the backup version, unlike parseItemsJson. A non-object item
                // entry throws and fails the whole backup.
                val items = buildList {
                    val itemsArr = obj.optJSONArray("items") ?: JSONArray()
                    for (j in 0 until itemsArr.length()) {
                        val io = itemsArr.getJSONObject(j)
                        val typeStr = io.optString("itemType", "MATERIAL")
                        add(OrderItem(
                            id = io.optString("id"),
                            name = io.optString("name"),
                            itemType = runCatching { ItemType.valueOf(typeStr) }.getOrDefault(ItemType.MATERIAL),
                            costPrice = io.moneyKopecks("costPrice", ver),
                            retailPrice = io.moneyKopecks("retailPrice", ver),
                            quantity = io.optInt("quantity", 1),
                        ))
                    }
                }
                // A missing status gives NEW, and a name not in OrderStatus also falls back to
                // NEW.
                val statusStr = obj.optString("status", "NEW")
                val extraFieldsArr = obj.optJSONArray("extraFields") ?: JSONArray()
                // A missing money field reads as 0 through moneyKopecks. In a version 1 backup,
                // laborFee and amountPaid are ruble values passed through toKopecks; in version 2
                // they are taken as stored. A missing createdAt becomes the import time, and
                // completedAt defaults to 0.
                add(Order(
                    id = obj.optString("id"),
                    clientId = obj.optString("clientId").ifBlank { null },
                    clientName = obj.optString("clientName"),
                    clientPhone = obj.optString("clientPhone"),
                    address = obj.optString("address", ""),
                    equipmentModel = obj.optString("equipmentModel", ""),
                    title = obj.optString("title"),
                    description = obj.optString("description", ""),
                    scheduledDate = obj.optString("scheduledDate", ""),
                    scheduledTime = obj.optString("scheduledTime", ""),
                    status = runCatching { OrderStatus.valueOf(statusStr) }.getOrDefault(OrderStatus.NEW),
                    items = items,
                    laborFee = obj.moneyKopecks("laborFee", ver),
                    reminderFrequency = obj.optInt("reminderFrequency", 1),
                    warranty = obj.optString("warranty", ""),
                    extraFields = parseExtraFields(extraFieldsArr),
                    amountPaid = obj.moneyKopecks("amountPaid", ver),
                    attachments = buildList {
                        val attArr = obj.optJSONArray("attachments") ?: JSONArray()
                        for (ai in 0 until attArr.length()) {
                            // Non-object attachment entries are skipped rather than failing the
                            // order, and a missing mimeType becomes application/octet-stream.
                            val att = attArr.optJSONObject(ai) ?: continue
                            add(OrderAttachment(id = att.optString("id"), fileName = att.optString("fileName"),
                                mimeType = att.optString("mimeType", "application/octet-stream"),
                                sizeBytes = att.optLong("sizeBytes", 0)))
                        }
                    },
                    createdAt = obj.optLong("createdAt", Calendars.nowMillis()),
                    completedAt = obj.optLong("completedAt", 0L),
                ))
            }
        }

    /**
     * The version parameter is unused because clients carry no amounts. As in parseOrders, a
     * non-object entry throws through getJSONObject and fails the whole call.
     */
    private fun parseClients(clientsArr: JSONArray, @Suppress("UNUSED_PARAMETER") ver: Int): List<Client> =
        buildList(clientsArr.length()) {
            for (i in 0 until clientsArr.length()) {
                // A client without createdAt is stamped with the current time at import, so
                // re-importing the same backup can give different timestamps.
                val obj = clientsArr.getJSONObject(i)
                val extraFieldsArr = obj.optJSONArray("extraFields") ?: JSONArray()
                val extraFields = parseExtraFields(extraFieldsArr)
                add(
                    Client(
                        id = obj.optString("id"),
                        name = obj.optString("name"),
                        phone = obj.optString("phone"),
                        address = obj.optString("address", ""),
                        equipmentModel = obj.optString("equipmentModel", ""),
                        notes = obj.optString("notes", ""),
                        extraFields = extraFields,
                        createdAt = obj.optLong("createdAt", Calendars.nowMillis()),
                    ),
                )
            }
        }

    private fun expensesToJsonArray(expenses: List<Expense>): JSONArray = JSONArray().also { arr ->
        for (item in expenses) {
            arr.put(
                JSONObject().apply {
                    put("id", item.id); put("amount", item.amount)
                    put("note", item.note); put("createdAt", item.createdAt)
                    put("isIncome", item.isIncome)
                },
            )
        }
    }

    /**
     * Expenses are filtered while parsing, so the result can be shorter than the array. Entries
     * with a non-positive amount are dropped, and blank ids are replaced.
     */
    private fun parseExpenses(array: JSONArray, ver: Int): List<Expense> = buildList(array.length()) {
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            val amount = obj.moneyKopecks("amount", ver)
            // A missing amount reads as 0 and is skipped too. For example, in version 2, amount 0
            // and amount -500 are both dropped, while 1500 is kept.
            if (amount <= 0L) continue
            // Each expense with a blank id gets its own newId() call, so imported entries never
            // keep an empty id.
            add(
                Expense(
                    id = obj.optString("id").ifBlank { newId() },
                    amount = amount,
                    note = obj.optString("note", ""),
                    createdAt = obj.optLong("createdAt", Calendars.nowMillis()),
                    isIncome = obj.optBoolean("isIncome", false),
                ),
            )
        }
    }

    /** Читает денежное поле: v1 (legacy) — в рублях → копейки; v2+ — уже в копейках. */
    private fun JSONObject.moneyKopecks(key: String, schemaVersion: Int): Long =
        if (schemaVersion >= 2) {
            // A missing key reads as 0 in both branches. For example, laborFee 150000 in a version
            // 2 backup stays 150000.
            optLong(key, 0L)
        } else {
            // Version 1 values may be fractional rubles, so they are read as Double before
            // toKopecks.
            optDouble(key, 0.0).toKopecks()
        }

    private fun parseExtraFields(array: JSONArray): List<OrderExtraField> =
        buildList(array.length()) {
            for (i in 0 until array.length()) {
                // Non-object entries are skipped, so one bad field does not fail the order or
                // client that owns it.
                val obj = array.optJSONObject(i) ?: continue
                add(OrderExtraField(
                    id = obj.optString("id"),
                    name = obj.optString("name"),
                    value = obj.optString("value"),
                ))
            }
        }
}
