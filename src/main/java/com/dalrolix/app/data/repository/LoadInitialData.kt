package com.dalrolix.app.data.repository

import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.manager.DatabaseStore
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.platform.AppSettings

/**
 * Загрузка рабочих данных: из БД, а если БД пуста и импорт ещё не выполнялся — из старых JSON-файлов
 * с переносом в БД. Флаг импорта ставится в любом случае, даже если запись в БД не удалась.
 */
internal suspend fun loadInitialData(): Triple<List<Order>, List<Client>, List<Expense>> {
    // The flag also keeps a database emptied later from being refilled from the old JSON files.
    if (DatabaseStore.hasAnyData() || AppSettings.getBoolean("db_legacy_json_imported", false)) {
        // БД уже заполнена или импорт уже выполнялся: читаем из БД.
        return Triple(
            runCatching { DatabaseStore.loadOrders() }.getOrDefault(emptyList()),
            runCatching { DatabaseStore.loadClients() }.getOrDefault(emptyList()),
            runCatching { DatabaseStore.loadExpenses() }.getOrDefault(emptyList()),
        )
    }
    // Первый запуск после обновления: переносим в БД данные старой JSON-версии и удаляем старые файлы.
    val orders = runCatching { AppPreferences.loadOrders() }
    val clients = runCatching { AppPreferences.loadClients() }
    val expenses = runCatching { AppPreferences.loadExpenses() }
    // Read and write errors are swallowed; a failure partway, such as a file that can't be
    // parsed, leaves earlier tables replaced and the JSON files kept.
    runCatching {
        DatabaseStore.replaceOrders(orders.getOrThrow())
        DatabaseStore.replaceClients(clients.getOrThrow())
        DatabaseStore.replaceExpenses(expenses.getOrThrow())
        AppPreferences.deleteWorkDataFiles()
    }
    // Set even after a failed write, so the import is never retried; the loaded lists are still
    // returned, an unreadable one as empty.
    AppSettings.putBoolean("db_legacy_json_imported", true)
    return Triple(orders.getOrDefault(emptyList()), clients.getOrDefault(emptyList()), expenses.getOrDefault(emptyList()))
}
