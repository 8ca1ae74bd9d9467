/*
 * Keeps the app's orders, clients, expenses and call logs in memory as state flows, loads them
 * once from the local database, writes edits back and syncs them with the server. Edits change a
 * flow value on the caller's thread and then start a debounced save; each save rewrites whole
 * tables under one mutex and then starts a debounced server push. init must run before saves are
 * allowed: it loads the data, completes ready, and turns on readyToPersist only if the load
 * succeeded. Deletions are kept as comma-separated id lists in AppSettings until a push succeeds.
 * Uploaded attachments are tracked there the same way, under "orderId/attachmentId" keys.
 */
package com.dalrolix.app.data.repository

import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.manager.DatabaseStore
import com.dalrolix.app.data.manager.OrderAttachmentStore
import com.dalrolix.app.data.model.CallEntry
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.data.model.toCleanPhone
import com.dalrolix.app.data.network.ServerApi
import com.dalrolix.app.platform.AppDispatchers
import com.dalrolix.app.platform.AppSettings
import com.dalrolix.app.platform.DeviceSync
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Used through the lazy companion instance; every method reads and replaces whole immutable lists,
 * so each flow value change is one atomic swap.
 */
class AppRepository {
    /**
     * SupervisorJob keeps one failed save, push or sync from cancelling the other jobs in this
     * scope.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + AppDispatchers.io)
    /**
     * Serializes database writes, so two saves never interleave their table replacements.
     */
    internal val persistMutex = Mutex()
    /**
     * Completed once by the init job whether the load works or fails; awaitReady suspends on it.
     */
    internal val ready = CompletableDeferred<Unit>()

    /**
     * Writable flows are internal so extension helpers in the same module can replace them;
     * outside callers get only the read-only views.
     */
    internal val _clients = MutableStateFlow<List<Client>>(emptyList())
    val clients: StateFlow<List<Client>> = _clients.asStateFlow()

    internal val _orders = MutableStateFlow<List<Order>>(emptyList())
    val orders: StateFlow<List<Order>> = _orders.asStateFlow()

    /**
     * Filled only from the device by syncDeviceCallLogs and cleared by clearAllData; it is never
     * saved.
     */
    private val _callLogs = MutableStateFlow<List<CallEntry>>(emptyList())
    val callLogs: StateFlow<List<CallEntry>> = _callLogs.asStateFlow()

    internal val _expenses = MutableStateFlow<List<Expense>>(emptyList())
    val expenses: StateFlow<List<Expense>> = _expenses.asStateFlow()

    /**
     * Set by init so later calls to init return at once; awaitReady checks it to avoid waiting on
     * a load that was never started.
     */
    @Volatile
    private var initStarted = false

    /**
     * Saves stay off until the initial load has succeeded, so the empty starting lists never
     * overwrite the stored tables.
     */
    @Volatile
    internal var readyToPersist = false

    /**
     * Each holds the pending debounced save for one table, so a new edit can cancel it and start
     * its timer again.
     */
    private var saveOrdersJob: Job? = null
    private var saveClientsJob: Job? = null
    private var saveExpensesJob: Job? = null

    /**
     * Runs at most one load, then starts a server sync on the same job after the data is applied.
     */
    fun init() {
        if (initStarted) return
        initStarted = true
        repositoryScope.launch {
            var loaded = false
            try {
                // The lists are applied on the main thread, where edits are also made, so the
                // flows are not swapped from two threads at once.
                val (loadedOrders, loadedClients, loadedExpenses) = loadInitialData()
                withContext(Dispatchers.Main.immediate) {
                    applyInitialData(loadedOrders, loadedClients, loadedExpenses)
                }
                loaded = true
            } finally {
                // Готовность отмечается и при ошибке загрузки, чтобы ожидающие не зависли; сохранение
                // включается только после удачной загрузки, чтобы пустые списки не затёрли таблицы.
                withContext(Dispatchers.Main.immediate) {
                    markReady(persist = loaded)
                }
            }
            // Called after the finally block, so it runs only when the load did not throw.
            syncWithServer()
        }
    }

    // В фоне: отправляет локальные данные на сервер и добавляет с сервера
    // записи, которых ещё нет локально.
    fun syncWithServer() {
        // Without authorization nothing is fetched, pushed or pulled.
        if (!ServerApi.isAuthorized) return
        repositoryScope.launch {
            // The subscription end is stored only when the server returns a positive value, so a
            // zero or failed reply keeps the saved one.
            val me = ServerApi.fetchMe()
            if (me is ServerApi.ApiResult.Ok && me.value.subscriptionEnd > 0L) {
                AppPreferences.saveSubscriptionEndMs(me.value.subscriptionEnd)
            }
            // Waits for the initial load, so the push sends loaded data and not the empty starting
            // lists.
            awaitReady()
            pushToServer()
            val pull = ServerApi.pullSync()
            if (pull !is ServerApi.ApiResult.Ok) return@launch
            val remote = pull.value
            // Only records whose id is not already local are taken; the local copy wins for an id
            // present on both sides, so a remote change to an existing record is ignored here.
            val newClients = remote.clients.map { ServerApi.clientFromDto(it) }.filter { r -> _clients.value.none { it.id == r.id } }
            val newOrders = remote.orders.map { ServerApi.orderFromDto(it) }.filter { r -> _orders.value.none { it.id == r.id } }
            val newExpenses = remote.expenses.map { ServerApi.expenseFromDto(it) }.filter { r -> _expenses.value.none { it.id == r.id } }
            // With nothing new, nothing is applied or saved.
            if (newClients.isEmpty() && newOrders.isEmpty() && newExpenses.isEmpty()) return@launch
            // The new records are put before the lists as they are on the main thread, where edits
            // are made, so an edit made during the pull is kept; syncWithServer then stores the
            // merged lists, unless a failed initial load keeps saves off. A later edit stores
            // itself with its own save.
            withContext(Dispatchers.Main.immediate) {
                applySyncResult(newClients + _clients.value, newOrders + _orders.value, newExpenses + _expenses.value)
            }
            // This three-argument call is a separate overload that receives the merged lists.
            if (readyToPersist) syncWithServer(_clients.value, _orders.value, _expenses.value)
        }
    }

    /**
     * Holds the pending debounced push, so repeated saves start one push.
     */
    private var serverPushJob: Job? = null
    /**
     * Each call cancels the pending push and waits 2000 ms again; saves at 0, 1500 and 3000 ms
     * give one push at 5000 ms.
     */
    private fun scheduleServerPush() {
        if (!ServerApi.isAuthorized || !readyToPersist) return
        // A push that is already sending when cancelled may stop partway; its deletions stay
        // tracked because they are cleared only on an Ok result.
        serverPushJob?.cancel()
        serverPushJob = repositoryScope.launch {
            delay(SERVER_PUSH_DEBOUNCE_MS)
            pushToServer()
        }
    }

    /**
     * Sends the current lists with full = false, so the server merges them rather than replacing
     * the account's data.
     */
    private suspend fun pushToServer() {
        if (!ServerApi.isAuthorized) return
        // The deletion lists are read before the request, so untrackDeletions later removes only
        // the ids that were sent.
        val delClients = pendingDeletions(KEY_DELETED_CLIENTS)
        val delOrders = pendingDeletions(KEY_DELETED_ORDERS)
        val delExpenses = pendingDeletions(KEY_DELETED_EXPENSES)
        val ok = ServerApi.pushSync(
            _clients.value, _orders.value, _expenses.value,
            delClients, delOrders, delExpenses, full = false
        )
        // Pending deletions are cleared only after a successful push, and only those it sent: one
        // tracked while it was in flight goes with the next push. After a failure they are sent
        // again on the next push.
        if (ok is ServerApi.ApiResult.Ok) {
            untrackDeletions(KEY_DELETED_CLIENTS, delClients)
            untrackDeletions(KEY_DELETED_ORDERS, delOrders)
            untrackDeletions(KEY_DELETED_EXPENSES, delExpenses)
            uploadPendingAttachments()
        }
    }

    /**
     * Splits the stored string and drops blanks; "a,,b" gives [a, b] and a missing key gives an
     * empty list.
     */
    private fun pendingDeletions(key: String): List<String> =
        AppSettings.getString(key)?.split(',')?.filter { it.isNotBlank() } ?: emptyList()

    /**
     * Stored as a set, so deleting the same id twice writes it once.
     */
    private fun trackDeletion(key: String, id: String) {
        val set = pendingDeletions(key).toMutableSet()
        if (set.add(id)) AppSettings.putString(key, set.joinToString(","))
    }

    /**
     * Removes the key when nothing is left, so pendingDeletions then returns an empty list.
     */
    private fun untrackDeletions(key: String, sent: List<String>) {
        val left = pendingDeletions(key) - sent.toSet()
        if (left.isEmpty()) AppSettings.remove(key) else AppSettings.putString(key, left.joinToString(","))
    }

    /**
     * Used by clearAllData, whose full push makes the tracked deletions unneeded.
     */
    private fun clearPendingDeletions() {
        AppSettings.remove(KEY_DELETED_CLIENTS)
        AppSettings.remove(KEY_DELETED_ORDERS)
        AppSettings.remove(KEY_DELETED_EXPENSES)
    }

    /**
     * Keys have the form "orderId/attachmentId"; a missing setting gives an empty set.
     */
    private fun uploadedAttachmentKeys(): MutableSet<String> =
        AppSettings.getString(KEY_UPLOADED_ATTACHMENTS)?.split(',')?.filter { it.isNotBlank() }?.toMutableSet()
            ?: mutableSetOf()

    /**
     * Rewrites the whole set as one comma-separated string.
     */
    private fun saveUploadedAttachmentKeys(keys: Set<String>) {
        AppSettings.putString(KEY_UPLOADED_ATTACHMENTS, keys.joinToString(","))
    }

    // Загружает на сервер вложения заявок с этого устройства, которые ещё
    // не выгружены.
    private suspend fun uploadPendingAttachments() {
        // Called only after a successful push, so an attachment is uploaded for an order the
        // server has just been sent.
        if (!ServerApi.isAuthorized) return
        val uploaded = uploadedAttachmentKeys()
        var changed = false
        // Only attachments with a local file and no recorded upload are sent; a failed upload is
        // not recorded and is tried again after the next successful push.
        _orders.value.forEach { order ->
            order.attachments.forEach { attachment ->
                val key = "${order.id}/${attachment.id}"
                if (key !in uploaded && OrderAttachmentStore.exists(order.id, attachment.id)) {
                    // return@forEach leaves only the inner lambda, so an unreadable file skips
                    // that attachment and the loop goes on.
                    val bytes = OrderAttachmentStore.readBytes(order.id, attachment.id) ?: return@forEach
                    if (ServerApi.uploadAttachment(order.id, attachment.id, bytes)) {
                        uploaded.add(key)
                        changed = true
                    }
                }
            }
        }
        // The setting is written once at the end, and only when at least one upload succeeded.
        if (changed) saveUploadedAttachmentKeys(uploaded)
    }

    // Удаляет вложение локально и на сервере.
    fun deleteAttachmentEverywhere(orderId: String, attachmentId: String) {
        // The local file is removed at once; the key cleanup and server delete run later in the
        // background.
        OrderAttachmentStore.delete(orderId, attachmentId)
        repositoryScope.launch {
            // Removing the key means a new file with the same ids would be uploaded again.
            val uploaded = uploadedAttachmentKeys()
            if (uploaded.remove("$orderId/$attachmentId")) saveUploadedAttachmentKeys(uploaded)
            ServerApi.deleteAttachment(orderId, attachmentId)
        }
    }

    // Если файла вложения на этом устройстве ещё нет — скачивает его с сервера.
    // Возвращает true, когда файл стал доступен локально.
    suspend fun ensureAttachmentAvailable(orderId: String, attachmentId: String): Boolean =
        withContext(AppDispatchers.io) {
            // A local copy is returned without checking authorization.
            // An existing file returns true without touching the network.
            if (OrderAttachmentStore.exists(orderId, attachmentId)) return@withContext true
            // Without authorization a missing file cannot be fetched, so the result is false.
            if (!ServerApi.isAuthorized) return@withContext false
            val bytes = ServerApi.downloadAttachment(orderId, attachmentId) ?: return@withContext false
            OrderAttachmentStore.saveBytes(orderId, attachmentId, bytes)
            true
        }

    companion object {
        /**
         * Debounce for database saves: edits 200 ms apart within a burst cause a single write 600
         * ms after the last one.
         */
        private const val SAVE_DEBOUNCE_MS = 600L
        /**
         * Debounce for server pushes, started after each database save.
         */
        private const val SERVER_PUSH_DEBOUNCE_MS = 2_000L
        private const val KEY_LEGACY_IMPORTED = "db_legacy_json_imported"
        private const val KEY_DELETED_CLIENTS = "sync_deleted_clients"
        private const val KEY_DELETED_ORDERS = "sync_deleted_orders"
        private const val KEY_DELETED_EXPENSES = "sync_deleted_expenses"
        private const val KEY_UPLOADED_ATTACHMENTS = "server_uploaded_attachments"
        /**
         * by lazy is synchronized by default, so every caller gets the same repository.
         */
        val instance: AppRepository by lazy { AppRepository() }
    }

    private suspend fun loadInitialData(): Triple<List<Order>, List<Client>, List<Expense>> =
        withContext(AppDispatchers.io) {
            // The top-level loadInitialData (LoadInitialData.kt) reads the database or imports the legacy JSON files once.
            com.dalrolix.app.data.repository.loadInitialData()
        }

    /**
     * Starts init if needed and suspends until the load finishes; call logs are read only when
     * syncDevice is true.
     */
    suspend fun warmup(syncDevice: Boolean) {
        init()
        awaitReady()
        if (syncDevice) syncDeviceCallLogs()
    }

    /**
     * Writes all three tables at once on the calling thread, cancelling the debounced saves so
     * they do not repeat the write.
     */
    fun flushPendingSaves() {
        if (!readyToPersist) return
        cancelScheduledSaves()
        // runCatching swallows failures of the blocking write and the settings flush, so a caller
        // is never thrown an exception here.
        runCatching {
            runBlocking { persistNow(orders = true, clients = true, expenses = true) }
            AppSettings.flush()
        }
    }

    // Снимок числа незавершённых заявок.
    // Возвращает null, пока начальная загрузка не завершена.
    fun snapshotOpenOrderCount(): Int? =
        if (!ready.isCompleted) null
        else _orders.value.count { it.status != OrderStatus.COMPLETED }

    /**
     * Returns at once if init was never called; otherwise it waits for ready, which init also
     * completes after a failed load.
     */
    private suspend fun awaitReady() {
        if (!initStarted) return
        ready.await()
    }

    /**
     * A client whose clean phone matches another client's is merged into that client and keeps its
     * id; a blank phone never counts as a duplicate.
     */
    fun addClient(client: Client): Client {
        // takeIf turns a blank phone into null, which skips the duplicate search.
        val cleanPhone = client.cleanPhone.takeIf { it.isNotBlank() }
        val duplicate = cleanPhone?.let { phone ->
            _clients.value.firstOrNull { it.id != client.id && it.cleanPhone == phone }
        }
        // The merge goes through updateClient with the duplicate's phone as oldPhone, so orders
        // linked by either phone are relinked.
        if (duplicate != null) {
            val merged = mergeDuplicateClient(duplicate, client)
            updateClient(merged, oldPhone = duplicate.phone)
            return merged
        }

        // Puts the client first in the list, with its id appearing only once.
        _clients.value = _clients.value.prependUniqueById(client) { it.id == client.id }
        relinkOrdersToClient(client)
        // Before a successful load the client is kept in memory only, and no save or contact sync
        // is started.
        if (readyToPersist) {
            scheduleSaveClients()
            scheduleSaveOrders()
            repositoryScope.launch { addClientContactSync(client) }
        }
        return client
    }

    /**
     * An empty device result or an unchanged list leaves the flow alone, so a failed read never
     * clears call logs.
     */
    suspend fun syncDeviceCallLogs() {
        withContext(AppDispatchers.io) {
            awaitReady()
            val realLogs = DeviceSync.fetchCallLogs()
            if (realLogs.isNotEmpty() && realLogs != _callLogs.value) {
                _callLogs.value = realLogs
            }
        }
    }

    // Подтягивает контакты с телефона клиентами, не задваивая существующих.
    suspend fun syncDeviceContacts() {
        // Waits for the load first, so phones are compared against loaded clients and not an empty
        // list.
        withContext(AppDispatchers.io) {
            awaitReady()
            val deviceContacts = DeviceSync.fetchContacts()
            if (deviceContacts.isEmpty()) return@withContext

            // The set starts with the clean phones of existing clients and grows as contacts are
            // accepted.
            val existingPhones = _clients.value
                .mapNotNull { it.cleanPhone }
                .filter { it.isNotBlank() }
                .toMutableSet()

            // add returns false for a phone already in the set, so of two device contacts sharing
            // a number only the first is taken, and a contact with a blank phone is never taken.
            val fresh = deviceContacts.filter { contact ->
                contact.cleanPhone.isNotBlank() && existingPhones.add(contact.cleanPhone)
            }
            if (fresh.isEmpty()) return@withContext

            // The same name with a list argument is a separate overload, run on the main thread
            // with the new contacts.
            withContext(Dispatchers.Main.immediate) { syncDeviceContacts(fresh) }
            // Contacts are written at once rather than debounced, unless a failed initial load keeps
            // saves off.
            if (readyToPersist) persistNow(clients = true)
        }
    }

    /**
     * oldPhone lets a caller give the phone that orders were linked by when it differs from the
     * stored one.
     */
    fun updateClient(client: Client, oldPhone: String = "") {
        val previous = _clients.value.firstOrNull { it.id == client.id }
        // The previous phone is the given oldPhone, else the stored client's phone, else the new
        // phone for a client not in the list.
        val previousPhone = oldPhone.ifBlank { previous?.phone ?: client.phone }
        // A client not found before counts as changed; other edits count only when name, phone or
        // address differ.
        val fieldsChanged = previous == null ||
            previous.name != client.name ||
            previous.phone != client.phone ||
            previous.address != client.address
        _clients.value = _clients.value.replaceById(client) { it.id == client.id }
        // Orders are relinked only when a linked field changed, so other edits leave orders and
        // their save untouched.
        if (fieldsChanged) {
            relinkOrdersToClient(client, previousPhone = previousPhone)
        }
        if (readyToPersist) {
            scheduleSaveClients()
            if (fieldsChanged) scheduleSaveOrders()
            repositoryScope.launch { updateClientContact(previousPhone, client) }
        }
    }

    /**
     * An unknown id does nothing and tracks no deletion.
     */
    fun deleteClient(clientId: String) {
        val client = _clients.value.firstOrNull { it.id == clientId } ?: return
        // Tracked before the list changes, so the next push asks the server to delete the client.
        trackDeletion(KEY_DELETED_CLIENTS, clientId)
        _clients.value = _clients.value.filterNot { it.id == client.id }
        var ordersChanged = false
        // Linked orders are kept and only unlinked; their stored client name, phone and address
        // stay as they were.
        _orders.value = _orders.value.map { order ->
            if (order.clientId == client.id) {
                ordersChanged = true
                order.copy(clientId = null)
            } else {
                order
            }
        }
        if (readyToPersist) {
            scheduleSaveClients()
            if (ordersChanged) scheduleSaveOrders()
        }
    }

    /**
     * Puts the order first; its id appears only once.
     */
    fun addOrder(order: Order) {
        _orders.value = _orders.value.prependUniqueById(order) { it.id == order.id }
        if (readyToPersist) scheduleSaveOrders()
    }

    /**
     * The expense is put first with no id check, so adding the same expense twice keeps both.
     */
    fun addExpense(expense: Expense) {
        _expenses.value = listOf(expense) + _expenses.value
        if (readyToPersist) scheduleSaveExpenses()
    }

    fun deleteExpense(expenseId: String) {
        // An unknown id returns without tracking a deletion.
        if (_expenses.value.none { it.id == expenseId }) return
        trackDeletion(KEY_DELETED_EXPENSES, expenseId)
        _expenses.value = _expenses.value.filterNot { it.id == expenseId }
        if (readyToPersist) scheduleSaveExpenses()
    }

    fun deleteOrder(orderId: String) {
        // An unknown id returns before tracking or deleting any files.
        if (_orders.value.none { it.id == orderId }) return
        trackDeletion(KEY_DELETED_ORDERS, orderId)
        _orders.value = _orders.value.filterNot { it.id == orderId }
        if (readyToPersist) scheduleSaveOrders()
        // The attachment folder is deleted whether or not saves are turned on.
        repositoryScope.launch {
            // Удаление папки с вложениями заказа на IO-диспетчере.
            withContext(AppDispatchers.io) {
                OrderAttachmentStore.deleteOrderFolder(orderId)
            }
        }
    }

    /**
     * An order not in the list is ignored; updateOrder never adds.
     */
    fun updateOrder(order: Order) {
        val list = _orders.value
        val idx = list.indexOfFirst { it.id == order.id }
        if (idx < 0) return
        val existing = list[idx]
        // A completed order stays completed: an update that sets it back to another status still
        // gets COMPLETED and the old completedAt.
        val safeOrder = if (existing.status == OrderStatus.COMPLETED) {
            order.copy(
                status = OrderStatus.COMPLETED,
                completedAt = existing.completedAt
            )
        } else {
            order
        }
        // An update with no effective change skips the flow update and the save.
        if (existing == safeOrder) return
        _orders.value = list.replacedAt(idx, safeOrder)
        if (readyToPersist) scheduleSaveOrders()
    }

    /**
     * Clears memory, database, attachments, tracked state and, when authorized, the server
     * account.
     */
    fun clearAllData() {
        // Cancels debounced saves first, so a save started earlier cannot run again after the
        // tables are cleared.
        cancelScheduledSaves()
        _orders.value = emptyList()
        _expenses.value = emptyList()
        _callLogs.value = emptyList()
        _clients.value = emptyList()
        // The empty tables are written even when readyToPersist is false, since persistNow does
        // not check it.
        repositoryScope.launch {
            persistNow(orders = true, clients = true, expenses = true)
            AppPreferences.resetWorkProgress(0)
            OrderAttachmentStore.deleteAll()
            AppSettings.remove(KEY_UPLOADED_ATTACHMENTS)
            // Pending deletions are dropped because the full push clears the server data anyway.
            clearPendingDeletions()
            if (ServerApi.isAuthorized) {
                // full asks the server to drop this account's data, not just to merge empty lists.
                ServerApi.pushSync(emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), full = true)
            }
        }
    }

    /**
     * Each edit cancels the pending save and restarts the 600 ms wait, so a burst of edits writes
     * the orders table once.
     */
    private fun scheduleSaveOrders() {
        if (!readyToPersist) return
        // Cancelling a save already past its delay can stop it inside persistNow; the mutex is
        // still released by withLock.
        saveOrdersJob?.cancel()
        saveOrdersJob = repositoryScope.launch {
            delay(SAVE_DEBOUNCE_MS)
            persistNow(orders = true)
        }
    }

    private fun scheduleSaveClients() {
        if (!readyToPersist) return
        saveClientsJob?.cancel()
        saveClientsJob = repositoryScope.launch {
            delay(SAVE_DEBOUNCE_MS)
            persistNow(clients = true)
        }
    }

    private fun scheduleSaveExpenses() {
        if (!readyToPersist) return
        saveExpensesJob?.cancel()
        saveExpensesJob = repositoryScope.launch {
            delay(SAVE_DEBOUNCE_MS)
            persistNow(expenses = true)
        }
    }

    private fun cancelScheduledSaves() {
        saveOrdersJob?.cancel()
        saveClientsJob?.cancel()
        saveExpensesJob?.cancel()
    }

    /**
     * Each flag replaces its whole table with the current list, read inside the lock so the newest
     * value is written.
     */
    private suspend fun persistNow(
        orders: Boolean = false,
        clients: Boolean = false,
        expenses: Boolean = false
    ) {
        withContext(AppDispatchers.io) {
            // Two saves that overlap write one after the other rather than mixing their table
            // replacements.
            persistMutex.withLock {
                if (orders) {
                    DatabaseStore.replaceOrders(_orders.value)
                }
                if (clients) {
                    DatabaseStore.replaceClients(_clients.value)
                }
                if (expenses) {
                    DatabaseStore.replaceExpenses(_expenses.value)
                }
            }
        }
        // Every save, even one that wrote nothing, restarts the server push timer.
        scheduleServerPush()
    }

    /**
     * Links orders to the client by client id or by a clean phone equal to the client's current or
     * previous phone, and copies the client's non-blank fields onto them.
     */
    private fun relinkOrdersToClient(client: Client, previousPhone: String = "") {
        // When a phone changes from A to B, the set is {B, A}, so orders still carrying A and
        // orders already on B are both relinked.
        val phonesToMatch = buildSet {
            if (client.cleanPhone.isNotBlank()) add(client.cleanPhone)
            previousPhone.toCleanPhone().takeIf { it.isNotBlank() }?.let { add(it) }
        }
        // With no phones and a blank id there is nothing to match, so the orders are left as they
        // are.
        if (phonesToMatch.isEmpty() && client.id.isBlank()) return

        var changed = false
        // Blank client fields keep the order's own values, so a client without an address does not
        // wipe an order's address.
        val nextOrders = _orders.value.map { order ->
            val matches = order.clientId == client.id ||
                (order.cleanPhone.isNotBlank() && order.cleanPhone in phonesToMatch)
            if (!matches) return@map order

            changed = true
            order.copy(
                clientId = client.id,
                clientName = client.name.ifBlank { order.clientName },
                clientPhone = client.phone.ifBlank { order.clientPhone },
                address = client.address.ifBlank { order.address }
            )
        }
        // The flow is replaced only when an order matched, so unchanged orders do not cause a new
        // emission.
        if (changed) {
            _orders.value = nextOrders
        }
    }
}
