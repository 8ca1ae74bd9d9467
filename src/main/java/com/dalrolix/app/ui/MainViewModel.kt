/*
 * Exposes the repository's client, order, call-log and expense flows to the UI and routes every
 * edit back to the repository. Two lookup maps are derived from those flows on AppDispatchers.io.
 * They are re-emitted only when their contents change and kept alive for five seconds after the
 * last collector leaves. addOrder reads the current client snapshot to reuse a matching client or
 * create one before it stores the order. Status changes read the order snapshot and leave
 * completed orders untouched.
 */
package com.dalrolix.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.CallEntry
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderAttachment
import com.dalrolix.app.data.model.OrderExtraField
import com.dalrolix.app.data.model.OrderItem
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.data.model.toCleanPhone
import com.dalrolix.app.data.model.withStatus
import com.dalrolix.app.data.repository.AppRepository
import com.dalrolix.app.platform.AppDispatchers
import com.dalrolix.app.platform.newId
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(
    private val repository: AppRepository = AppRepository.instance
) : ViewModel() {
    /**
     * These are the repository's own flows, passed through unchanged, so every screen sees the
     * same state.
     */
    val clients: StateFlow<List<Client>> = repository.clients
    val orders: StateFlow<List<Order>> = repository.orders
    val callLogs: StateFlow<List<CallEntry>> = repository.callLogs
    val expenses: StateFlow<List<Expense>> = repository.expenses
    /** Количество заказов по clientId или телефону, считается на AppDispatchers.io */
    val clientOrderCounts: StateFlow<Map<String, Int>> = orders
        .map { buildClientOrderCounts(it) }
        .distinctUntilChanged()
        .flowOn(AppDispatchers.io)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())
    /** Телефон → имя клиента */
    val clientPhoneNameMap: StateFlow<Map<String, String>> = clients
        .map { list ->
            buildClientPhoneNameMap(list)
        }
        .distinctUntilChanged()
        .flowOn(AppDispatchers.io)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /**
     * Keys mix two kinds: a non-blank clientId wins, otherwise the cleaned phone, and orders with
     * neither are not counted. Example: two orders with clientId "a" and one with a null clientId
     * and phone "123" give {a=2, 123=1}. Callers must therefore look up by id or by phone to match
     * how each order was counted.
     */
    private fun buildClientOrderCounts(ordersList: List<Order>): Map<String, Int> {
        val counts = HashMap<String, Int>(ordersList.size)
        for (order in ordersList) {
            val clientId = order.clientId
            if (!clientId.isNullOrBlank()) {
                counts[clientId] = (counts[clientId] ?: 0) + 1
            } else if (order.cleanPhone.isNotBlank()) {
                counts[order.cleanPhone] = (counts[order.cleanPhone] ?: 0) + 1
            }
        }
        return counts
    }

    /**
     * Clients with a blank cleaned phone are skipped. When phones repeat, a non-blank name always
     * overwrites, but a blank name is stored only if the phone is not yet present. So [Ann/p,
     * ""/p] and [""/p, Ann/p] both end with p → Ann.
     */
    private fun buildClientPhoneNameMap(clientsList: List<Client>): Map<String, String> {
        val map = HashMap<String, String>(clientsList.size)
        for (client in clientsList) {
            val phone = client.cleanPhone
            if (phone.isNotBlank() && (client.name.isNotBlank() || phone !in map)) {
                map[phone] = client.name
            }
        }
        return map
    }

    suspend fun warmup(syncDevice: Boolean) {
        repository.warmup(syncDevice)
    }

    /**
     * The three calls run one after another in a single coroutine, so init finishes before call
     * logs are synced, and call logs before contacts. Clearing the view model cancels the
     * coroutine.
     */
    fun syncWithDevice() {
        viewModelScope.launch {
            repository.init()
            repository.syncDeviceCallLogs()
            repository.syncDeviceContacts()
        }
    }

    fun addClient(
        name: String,
        phone: String,
        address: String = "",
        notes: String = "",
        equipmentModel: String = "",
        extraFields: List<OrderExtraField> = emptyList()
    ): Client {
        // Extra fields with blank values are dropped, and the caller gets back the Client returned
        // by the repository.
        return repository.addClient(
            Client(
                name = name,
                phone = phone,
                address = address,
                equipmentModel = equipmentModel,
                notes = notes,
                extraFields = extraFields.filterNot { it.value.isBlank() }
            )
        )
    }

    fun addOrder(
        clientId: String,
        clientName: String,
        clientPhone: String,
        address: String = "",
        title: String,
        description: String,
        laborFee: Long,
        items: List<OrderItem>,
        reminderFrequency: Int = 1,
        warranty: String = "",
        equipmentModel: String = "",
        scheduledDate: String = "",
        scheduledTime: String = "",
        extraFields: List<OrderExtraField> = emptyList(),
        attachments: List<OrderAttachment> = emptyList(),
        orderId: String = newId()
    ) {
        // The lookup uses the current clients.value snapshot. A blank clientId or blank cleaned
        // phone never matches, so clients with empty ids or phones cannot be picked up by
        // accident.
        val cleanPhone = clientPhone.toCleanPhone()
        // Ищем существующего клиента по ID или по телефону
        val existingClient = clients.value.firstOrNull { client ->
            (clientId.isNotBlank() && client.id == clientId) ||
            (cleanPhone.isNotBlank() && client.cleanPhone == cleanPhone)
        }
        // If no client matches but a name or phone was given, a new client is created from them.
        // If neither was given, the id stays "" and is stored below as null.
        val resolvedClientId = existingClient?.id
            ?: if (clientName.isNotBlank() || cleanPhone.isNotBlank()) {
                repository.addClient(
                    Client(
                        name = clientName,
                        phone = clientPhone,
                        address = address
                    )
                ).id
            } else ""

        // Every order created here starts as NEW. orderId defaults to a fresh id, but a caller may
        // pass its own, for example to keep attachments tied to a known id.
        repository.addOrder(
            Order(
                id = orderId,
                clientId = resolvedClientId.ifBlank { null },
                clientName = clientName,
                clientPhone = clientPhone,
                address = address,
                equipmentModel = equipmentModel,
                title = title,
                description = description,
                status = OrderStatus.NEW,
                items = items,
                laborFee = laborFee,
                reminderFrequency = reminderFrequency,
                warranty = warranty,
                scheduledDate = scheduledDate,
                scheduledTime = scheduledTime,
                extraFields = extraFields.filterNot { it.value.isBlank() },
                attachments = attachments
            )
        )
    }

    fun addExpense(amount: Long, note: String = "", isIncome: Boolean = false) {
        // Zero and negative amounts are ignored silently. Income versus expense is carried by
        // isIncome, not by the sign.
        if (amount <= 0) return
        repository.addExpense(Expense(amount = amount, note = note.trim(), isIncome = isIncome))
    }

    fun deleteExpense(expenseId: String) = repository.deleteExpense(expenseId)

    /**
     * Returns null for an unknown id. A completed order is returned unchanged, so comparing its
     * status with newStatus shows whether the change was refused.
     */
    fun updateOrderStatus(orderId: String, newStatus: OrderStatus): Order? {
        val current = orders.value.firstOrNull { it.id == orderId } ?: return null
        // Защита от ошибочного изменения статуса завершённого заказа
        if (current.status == OrderStatus.COMPLETED) {
            return current
        }
        val updated = current.withStatus(newStatus)
        repository.updateOrder(updated)
        return updated
    }

    fun updateOrder(updatedOrder: Order): Order? {
        if (orders.value.none { it.id == updatedOrder.id }) return null
        repository.updateOrder(updatedOrder)
        // Orders are read again after the update: the stored copy is returned if it is present,
        // otherwise the object that was passed in.
        return orders.value.firstOrNull { it.id == updatedOrder.id } ?: updatedOrder
    }

    fun updateClient(updatedClient: Client, oldPhone: String = "") {
        repository.updateClient(updatedClient, oldPhone)
    }

    fun deleteClient(clientId: String) {
        repository.deleteClient(clientId)
    }

    fun deleteOrder(orderId: String) {
        repository.deleteOrder(orderId)
    }

    fun generateOrderInvoice(order: Order, language: AppLanguage = AppLanguage.RU): String {
        return orderInvoiceText(order, language)
    }

    fun clearAllData() {
        repository.clearAllData()
    }

    /**
     * Unlike syncWithDevice, nothing is launched here, so the repository call runs on the caller's
     * thread.
     */
    fun syncWithServer() {
        repository.syncWithServer()
    }
}
