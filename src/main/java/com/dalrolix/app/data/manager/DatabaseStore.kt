/*
 * Converts between app model objects and SQLDelight rows for clients, orders and expenses through
 * one database handle that is opened lazily. Load functions read every row of a table and map its
 * columns to a model. JSON columns such as items, extra fields and attachments go through
 * BackupManager's parse and serialize helpers in both directions. Replace functions swap a whole
 * table inside a transaction: they delete all rows, then insert the given list, so an exception
 * rolls back and the old rows stay. No results are cached, so each call queries the database.
 */
package com.dalrolix.app.data.manager

import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.db.AppDatabase
import com.dalrolix.app.db.AppDatabaseQueries
import com.dalrolix.app.platform.createAppDatabaseDriver

/**
 * Единая точка доступа к SQLDelight.
 */
object DatabaseStore {

    /**
     * The driver and database are created on first use rather than when the object is initialized.
     * Kotlin's default lazy is synchronized, so concurrent first calls get the same instance.
     */
    private val db: AppDatabase by lazy {
        AppDatabase(createAppDatabaseDriver())
    }

    /**
     * Every use of q goes through db, so the first query of any kind opens the database.
     */
    private val q: AppDatabaseQueries get() = db.appDatabaseQueries

    fun loadClients(): List<Client> =
        q.selectAllClients().executeAsList().map { row ->
            Client(
                id = row.id,
                name = row.name,
                phone = row.phone,
                address = row.address,
                equipmentModel = row.equipment_model,
                notes = row.notes,
                extraFields = BackupManager.parseExtraFieldsJson(row.extra_fields),
                createdAt = row.created_at,
            )
        }

    /**
     * The column-to-field mapping, including the status fallback, lives in orderFromRow.
     */
    fun loadOrders(): List<Order> =
        q.selectAllOrders().executeAsList().map { row -> orderFromRow(row) }

    /**
     * is_income is stored as a Long, and any non-zero value reads as true. This matches the 1 or 0
     * that replaceExpenses writes.
     */
    fun loadExpenses(): List<Expense> =
        q.selectAllExpenses().executeAsList().map { row ->
            Expense(
                id = row.id,
                amount = row.amount,
                note = row.note,
                createdAt = row.created_at,
                isIncome = row.is_income != 0L,
            )
        }

    /**
     * Expenses are not counted, so a database holding only expenses returns false. When orders
     * exist, the client count is not run.
     */
    fun hasAnyData(): Boolean =
        q.countOrders().executeAsOne() > 0 || q.countClients().executeAsOne() > 0

    /**
     * An empty list leaves the clients table empty. Because the delete and inserts share one
     * transaction, readers never see a half-written table.
     */
    fun replaceClients(clients: List<Client>) {
        db.transaction {
            q.deleteAllClients()
            clients.forEach { client ->
                q.insertClient(
                    id = client.id,
                    name = client.name,
                    phone = client.phone,
                    address = client.address,
                    equipment_model = client.equipmentModel,
                    notes = client.notes,
                    extra_fields = BackupManager.serializeExtraFieldsJson(client.extraFields),
                    created_at = client.createdAt,
                )
            }
        }
    }

    fun replaceOrders(orders: List<Order>) {
        db.transaction {
            q.deleteAllOrders()
            // status is stored by enum name, and reminderFrequency is widened from Int to Long.
            // orderFromRow reverses both conversions.
            orders.forEach { order ->
                q.insertOrder(
                    id = order.id,
                    client_id = order.clientId,
                    client_name = order.clientName,
                    client_phone = order.clientPhone,
                    address = order.address,
                    equipment_model = order.equipmentModel,
                    title = order.title,
                    description = order.description,
                    scheduled_date = order.scheduledDate,
                    scheduled_time = order.scheduledTime,
                    status = order.status.name,
                    items = BackupManager.serializeItemsJson(order.items),
                    labor_fee = order.laborFee,
                    reminder_frequency = order.reminderFrequency.toLong(),
                    warranty = order.warranty,
                    extra_fields = BackupManager.serializeExtraFieldsJson(order.extraFields),
                    attachments = BackupManager.serializeAttachmentsJson(order.attachments),
                    amount_paid = order.amountPaid,
                    created_at = order.createdAt,
                    completed_at = order.completedAt,
                )
            }
        }
    }

    fun replaceExpenses(expenses: List<Expense>) {
        db.transaction {
            q.deleteAllExpenses()
            // isIncome is written as 1 or 0, the form that loadExpenses reads back.
            expenses.forEach { expense ->
                q.insertExpense(
                    id = expense.id,
                    amount = expense.amount,
                    note = expense.note,
                    created_at = expense.createdAt,
                    is_income = if (expense.isIncome) 1L else 0L,
                )
            }
        }
    }

    /**
     * All three deletes run in one transaction, so either every table is emptied or none is.
     */
    fun clearAll() {
        db.transaction {
            q.deleteAllOrders()
            q.deleteAllClients()
            q.deleteAllExpenses()
        }
    }

    /**
     * A status string that matches no OrderStatus name does not throw; it becomes NEW. For
     * example, a stored "ARCHIVED" with no such constant loads as NEW. reminder_frequency is
     * narrowed with toInt, which keeps only the low 32 bits of values outside the Int range.
     */
    private fun orderFromRow(row: com.dalrolix.app.db.Order): Order =
        Order(
            id = row.id,
            clientId = row.client_id,
            clientName = row.client_name,
            clientPhone = row.client_phone,
            address = row.address,
            equipmentModel = row.equipment_model,
            title = row.title,
            description = row.description,
            scheduledDate = row.scheduled_date,
            scheduledTime = row.scheduled_time,
            status = runCatching { OrderStatus.valueOf(row.status) }.getOrDefault(OrderStatus.NEW),
            items = BackupManager.parseItemsJson(row.items),
            laborFee = row.labor_fee,
            reminderFrequency = row.reminder_frequency.toInt(),
            warranty = row.warranty,
            extraFields = BackupManager.parseExtraFieldsJson(row.extra_fields),
            attachments = BackupManager.parseAttachmentsJson(row.attachments),
            amountPaid = row.amount_paid,
            createdAt = row.created_at,
            completedAt = row.completed_at,
        )
}
