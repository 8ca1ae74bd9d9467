/*
 * Persists the app's settings and working data through AppSettings key-value storage and JSON
 * files in the app's files directory. Simple preferences go straight to AppSettings, with enum
 * values stored by name and read back with a fallback default. Form and dashboard settings are
 * assembled from several boolean keys, plus a JSON array of custom fields. Orders, clients and
 * expenses are read from per-type files whose text is handed to BackupManager for parsing; when a
 * file is absent, text left under an older settings key is copied into the file once and that key
 * is removed. The visit streak and achievement flags share keys that both recordAppOpen and
 * resetWorkProgress write.
 */
package com.dalrolix.app.data.manager

import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.AppPreset
import com.dalrolix.app.data.model.AppTheme
import com.dalrolix.app.data.model.CallSortMode
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.ClientFormSettings
import com.dalrolix.app.data.model.CustomFieldNameMaxLength
import com.dalrolix.app.data.model.CustomOrderField
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderFormSettings
import com.dalrolix.app.data.model.OrderSortMode
import com.dalrolix.app.data.model.ProfileLayoutSettings
import com.dalrolix.app.data.model.UserProfile
import com.dalrolix.app.data.model.VisitStreak
import com.dalrolix.app.data.util.Calendars
import com.dalrolix.app.data.util.JSONArray
import com.dalrolix.app.data.util.JSONObject
import com.dalrolix.app.platform.AppFiles
import com.dalrolix.app.platform.AppSettings
import com.dalrolix.app.platform.newId
import com.dalrolix.app.platform.systemAppLanguage

/**
 * Локальные настройки и рабочие данные приложения.
 *
 * Крупные данные (заявки/заказчики/расходы) хранятся в отдельных *.json файлах
 * и пишутся атомарно (временный файл + переименование).
 */
object AppPreferences {

    /**
     * Each constant below is a key in AppSettings; renaming a string leaves the value saved under
     * the old name unread, so the code falls back to its defaults.
     */
    private const val KEY_REGISTRATION_DONE = "registration_completed"
    private const val KEY_PROFILE_NAME = "profile_name"
    private const val KEY_PROFILE_BIO = "profile_bio"
    private const val KEY_PROFILE_AVATAR = "profile_avatar"
    private const val KEY_PROFILE_PHONE = "profile_phone"

    private const val KEY_THEME = "app_theme"
    private const val KEY_LANG = "app_language"
    private const val KEY_PRESET = "app_preset"
    private const val KEY_ORDERS_SORT = "orders_sort_mode"
    private const val KEY_CALLS_SORT = "calls_sort_mode"
    private const val KEY_ANIMATIONS = "app_animations_enabled"

    private const val KEY_ACHIEVEMENTS_GRANTED = "achievements_granted"
    private const val KEY_ALL_ACHIEVEMENTS_NOTIFIED = "all_achievements_notified"

    // Настройки формы «Заявка» (какие блоки активны + пользовательские поля).
    private const val KEY_OF_CLIENT = "of_client"
    private const val KEY_OF_COMMENT = "of_comment"
    private const val KEY_OF_ADDRESS = "of_address"
    private const val KEY_OF_LABOR = "of_labor"
    private const val KEY_OF_MATERIALS = "of_materials"
    private const val KEY_OF_REMINDERS = "of_reminders"
    private const val KEY_OF_ATTACHMENTS = "of_attachments"
    private const val KEY_OF_CUSTOM = "of_custom_fields"
    private const val KEY_OF_WARRANTY = "of_warranty"
    private const val KEY_OF_EQUIPMENT = "of_equipment"
    private const val KEY_OF_DATE = "of_date"

    // Выставляется при сохранении настроек формы «Заявка».
    private const val KEY_OF_STEPS_V2 = "of_steps_v2"
    /**
     * The client-form keys follow the order form's layout: booleans per block, and
     * cf_custom_fields holds an array in the format written by serializeCustomOrderFields.
     */
    private const val KEY_CF_ADDRESS = "cf_address"
    private const val KEY_CF_NOTES = "cf_notes"
    private const val KEY_CF_CUSTOM = "cf_custom_fields"

    private const val KEY_PL_CLIENTS = "pl_clients"
    private const val KEY_PL_ORDERS = "pl_orders"
    private const val KEY_PL_CALLS = "pl_calls"
    // Ключ общей секции; пока его нет, значение выводится из прежних ключей
    // pl_clients/pl_orders/pl_calls/pl_profit.
    private const val KEY_PL_SUMMARY = "pl_summary"
    private const val KEY_PL_PROFIT = "pl_profit"
    private const val KEY_PL_PERIOD = "pl_period"
    private const val KEY_PL_FINANCE = "pl_finance"
    private const val KEY_PL_TREND = "pl_trend"
    private const val KEY_PL_ACTIVITY = "pl_activity"
    private const val KEY_PL_INCOME = "pl_income"
    private const val KEY_PL_INSIGHTS = "pl_insights"
    private const val KEY_PL_CASH = "pl_cash"
    private const val KEY_PL_DEBTS = "pl_debts"
    private const val KEY_PL_ATTACHMENTS = "pl_attachments"

    // Серия ежедневных открытий приложения.
    private const val KEY_LAST_OPEN_DAY = "visit_last_open_day"
    private const val KEY_VISIT_STREAK = "visit_streak"
    private const val KEY_BEST_VISIT_STREAK = "visit_best_streak"

    /** Число заказчиков, сохранённое при последнем сбросе прогресса. */
    private const val KEY_ACHIEVEMENT_CLIENT_BASELINE = "achievement_client_baseline"

    // Рабочие данные: файлы и прежние ключи настроек, из которых они переносятся.
    private const val KEY_ORDERS = "app_orders_data"
    private const val KEY_CLIENTS = "app_clients_data"
    private const val KEY_EXPENSES = "app_expenses_data"
    /**
     * These names also form the temporary sibling "<name>.tmp" that writeJsonFile creates in the
     * same directory before moving it into place.
     */
    private const val FILE_ORDERS = "app_orders.json"
    private const val FILE_CLIENTS = "app_clients.json"
    private const val FILE_EXPENSES = "app_expenses.json"

    // ── Тема / язык / пресет / сортировки ────────────────────────────────────
    // Общий путь для enum-настроек: каждая имеет значение по умолчанию, а чтение
    // откатывается к нему при пустом или неизвестном значении.

    private inline fun <reified T : Enum<T>> loadEnum(key: String, default: T): T {
        // getString may give null; null, empty and whitespace-only values all become the default's
        // name, so a missing key returns the default without an exception.
        val name = AppSettings.getString(key).orEmpty().ifBlank { default.name }
        // enumValueOf throws for a name that is not a constant of T; runCatching turns that into
        // the default, so a stored theme name that AppTheme lacks yields AppTheme.DARK.
        return runCatching { enumValueOf<T>(name) }.getOrDefault(default)
    }

    /**
     * Stores Enum.name, which is what loadEnum and loadLanguage parse back, so renaming an enum
     * constant makes earlier saved values fall back to the default.
     */
    private fun saveEnum(key: String, value: Enum<*>) {
        AppSettings.putString(key, value.name)
    }

    fun loadTheme(): AppTheme = loadEnum(KEY_THEME, AppTheme.DARK)
    fun saveTheme(theme: AppTheme) = saveEnum(KEY_THEME, theme)

    /** Пока язык не сохранён, используется язык системы. */
    fun loadLanguage(): AppLanguage =
        if (!AppSettings.contains(KEY_LANG)) {
            systemAppLanguage()
        } else {
            // A key that exists but holds a blank or unknown name also falls back to the current
            // system language, which is evaluated on each call rather than stored.
            val fallback = systemAppLanguage()
            val name = AppSettings.getString(KEY_LANG).orEmpty().ifBlank { fallback.name }
            runCatching { AppLanguage.valueOf(name) }.getOrDefault(fallback)
        }
    fun saveLanguage(lang: AppLanguage) = saveEnum(KEY_LANG, lang)

    fun loadPreset(): AppPreset = loadEnum(KEY_PRESET, AppPreset.NONE)
    fun savePreset(preset: AppPreset) = saveEnum(KEY_PRESET, preset)

    fun loadOrdersSortMode(): OrderSortMode =
        loadEnum(KEY_ORDERS_SORT, OrderSortMode.STATUS_ACTIVE_FIRST)
    fun saveOrdersSortMode(mode: OrderSortMode) = saveEnum(KEY_ORDERS_SORT, mode)

    fun loadCallsSortMode(): CallSortMode =
        loadEnum(KEY_CALLS_SORT, CallSortMode.NEWEST)
    fun saveCallsSortMode(mode: CallSortMode) = saveEnum(KEY_CALLS_SORT, mode)

    /** Глобальный тумблер анимаций (по умолчанию включён). */
    fun loadAnimationsEnabled(): Boolean = AppSettings.getBoolean(KEY_ANIMATIONS, true)
    fun saveAnimationsEnabled(enabled: Boolean) = AppSettings.putBoolean(KEY_ANIMATIONS, enabled)

    // ── Рабочие данные: атомарная запись в отдельный файл ───────────────────

    fun loadOrders(): List<Order> =
        BackupManager.deserializeOrders(readJsonFile(FILE_ORDERS, KEY_ORDERS))

    /**
     * Each loader returns whatever BackupManager parses from the text readJsonFile gives; when
     * neither the file nor the legacy key has data, that text is empty.
     */
    fun loadClients(): List<Client> =
        BackupManager.deserializeClients(readJsonFile(FILE_CLIENTS, KEY_CLIENTS))

    fun loadExpenses(): List<Expense> =
        BackupManager.deserializeExpenses(readJsonFile(FILE_EXPENSES, KEY_EXPENSES))

    /** Полное удаление файлов рабочих данных. */
    fun deleteWorkDataFiles() {
        // Each delete is wrapped separately, so a failure on one file does not stop the others.
        // Legacy settings keys are not touched here, so any key still present would be migrated
        // into a new file on the next load.
        listOf(FILE_ORDERS, FILE_CLIENTS, FILE_EXPENSES).forEach {
            runCatching { AppFiles.delete(dataFile(it)) }
        }
    }

    /**
     * All data paths sit directly in AppFiles.filesDir(), and writeJsonFile builds its temp path
     * the same way, so the move stays within one directory.
     */
    private fun dataFile(name: String): String = AppFiles.join(AppFiles.filesDir(), name)

    /**
     * Читает рабочий файл. Если файла нет — разовая миграция из старого ключа
     * настроек. Файл в старом формате перед чтением архивируется через [AutoBackup].
     */
    private fun readJsonFile(fileName: String, legacyKey: String): String {
        val file = dataFile(fileName)
        // Once the file exists, the legacy key is never consulted, even if the read fails. Any
        // exception, including one from archiving, makes the method return an empty string.
        if (AppFiles.exists(file)) {
            return try {
                val content = AppFiles.readText(file)
                // Blank content skips the format check. Old-format content is archived through
                // AutoBackup and is still returned unchanged for the deserializer.
                if (content.isNotBlank() && BackupManager.isLegacyFormat(content)) {
                    AutoBackup.archiveBeforeMigration(fileName, content)
                }
                content
            } catch (e: Exception) {
                ""
            }
        }
        val legacy = AppSettings.getString(legacyKey).orEmpty()
        if (legacy.isNotBlank()) {
            // The legacy key is removed only if this write succeeds, so a failed write leaves it
            // for another attempt on the next load; the legacy text is returned either way.
            writeJsonFile(fileName, legacy, legacyKey)
        }
        return legacy
    }

    private fun writeJsonFile(fileName: String, json: String, legacyKey: String) {
        val file = dataFile(fileName)
        // Writing to a temporary file first leaves the previous data file untouched until the move
        // replaces it.
        val tmp = AppFiles.join(AppFiles.filesDir(), "$fileName.tmp")
        try {
            AppFiles.writeText(tmp, json)
            // When move reports failure, the target file is written directly and the leftover temp
            // copy is deleted.
            if (!AppFiles.move(tmp, file)) {
                // Перенос не удался — запасной путь: пишем напрямую.
                AppFiles.writeText(file, json)
                AppFiles.delete(tmp)
            }
            // Данные теперь в файле — legacy-ключ настроек больше не нужен.
            if (AppSettings.contains(legacyKey)) AppSettings.remove(legacyKey)
        } catch (e: Exception) {
            // Any exception is swallowed after the temp file is removed. The legacy key stays in
            // place, and the caller gets no signal about the outcome.
            AppFiles.delete(tmp)
        }
    }

    // ── Регистрация и профиль ────────────────────────────────────────────────

    fun isRegistrationComplete(): Boolean = AppSettings.getBoolean(KEY_REGISTRATION_DONE, false)
    fun saveRegistrationComplete() = AppSettings.putBoolean(KEY_REGISTRATION_DONE, true)
    fun clearRegistration() = AppSettings.putBoolean(KEY_REGISTRATION_DONE, false)

    /**
     * The stored name is cut to 13 characters on read as well as on save, so the limit applies
     * even to values stored without going through saveUserProfile. Bio, avatar and phone are
     * returned as stored.
     */
    fun loadUserProfile(): UserProfile = UserProfile(
        name = AppSettings.getString(KEY_PROFILE_NAME).orEmpty().take(13),
        bio = AppSettings.getString(KEY_PROFILE_BIO).orEmpty(),
        avatarIndex = AppSettings.getInt(KEY_PROFILE_AVATAR, 0),
        phone = AppSettings.getString(KEY_PROFILE_PHONE).orEmpty()
    )

    fun saveUserProfile(profile: UserProfile) {
        // Limits applied here: the name is cut to 13 characters and the bio to 52, and the avatar
        // index is clamped into 0..7 (9 is saved as 7, -2 as 0). The phone is stored without a
        // limit.
        AppSettings.putString(KEY_PROFILE_NAME, profile.name.take(13))
        AppSettings.putString(KEY_PROFILE_BIO, profile.bio.take(52))
        AppSettings.putInt(KEY_PROFILE_AVATAR, profile.avatarIndex.coerceIn(0, 7))
        AppSettings.putString(KEY_PROFILE_PHONE, profile.phone)
    }

    // ── Настройки формы «Заявка» ─────────────────────────────────────────────

    fun loadOrderFormSettings(): OrderFormSettings {
        // Пока настройки формы не сохранялись в новой схеме, гарантия и дата включены.
        val migratedToStepSettings = AppSettings.getBoolean(KEY_OF_STEPS_V2, false)
        // Each block flag reads its own key, and a missing key yields true for all but equipment.
        // The stored warranty and date values take effect only once KEY_OF_STEPS_V2 is set.
        return OrderFormSettings(
            client = AppSettings.getBoolean(KEY_OF_CLIENT, true),
            comment = AppSettings.getBoolean(KEY_OF_COMMENT, true),
            address = AppSettings.getBoolean(KEY_OF_ADDRESS, true),
            labor = AppSettings.getBoolean(KEY_OF_LABOR, true),
            materials = AppSettings.getBoolean(KEY_OF_MATERIALS, true),
            reminders = AppSettings.getBoolean(KEY_OF_REMINDERS, true),
            warranty = if (migratedToStepSettings) AppSettings.getBoolean(KEY_OF_WARRANTY, true) else true,
            // Оборудование по умолчанию выключено.
            equipment = AppSettings.getBoolean(KEY_OF_EQUIPMENT, false),
            scheduledDate = if (migratedToStepSettings) AppSettings.getBoolean(KEY_OF_DATE, true) else true,
            // Если флага формы ещё нет, берётся прежний флаг вложений профиля.
            attachments = when {
                AppSettings.contains(KEY_OF_ATTACHMENTS) ->
                    AppSettings.getBoolean(KEY_OF_ATTACHMENTS, true)
                // Example: with of_attachments absent and pl_attachments saved as false,
                // attachments loads as false. Saving the form then writes of_attachments, which
                // takes priority from then on.
                AppSettings.contains(KEY_PL_ATTACHMENTS) ->
                    AppSettings.getBoolean(KEY_PL_ATTACHMENTS, true)
                else -> true
            },
            customFields = loadCustomOrderFields(KEY_OF_CUSTOM)
        )
    }

    /**
     * Writes every block flag and the custom fields in one pass, so after any save each field is
     * read from its own key.
     */
    fun saveOrderFormSettings(settings: OrderFormSettings) {
        AppSettings.putBoolean(KEY_OF_CLIENT, settings.client)
        AppSettings.putBoolean(KEY_OF_COMMENT, settings.comment)
        AppSettings.putBoolean(KEY_OF_ADDRESS, settings.address)
        AppSettings.putBoolean(KEY_OF_LABOR, settings.labor)
        AppSettings.putBoolean(KEY_OF_MATERIALS, settings.materials)
        AppSettings.putBoolean(KEY_OF_REMINDERS, settings.reminders)
        AppSettings.putBoolean(KEY_OF_WARRANTY, settings.warranty)
        AppSettings.putBoolean(KEY_OF_EQUIPMENT, settings.equipment)
        AppSettings.putBoolean(KEY_OF_DATE, settings.scheduledDate)
        AppSettings.putBoolean(KEY_OF_ATTACHMENTS, settings.attachments)
        // Setting this flag is what makes loadOrderFormSettings start honouring the stored
        // warranty and scheduledDate values.
        AppSettings.putBoolean(KEY_OF_STEPS_V2, true)
        AppSettings.putString(KEY_OF_CUSTOM, serializeCustomOrderFields(settings.customFields))
    }

    /**
     * Shared by the order and client forms, each passing its own key. A parse error on the array
     * drops the whole list and returns an empty one instead of propagating.
     */
    private fun loadCustomOrderFields(key: String): List<CustomOrderField> {
        val raw = AppSettings.getString(key).orEmpty()
        if (raw.isBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    // Entries that are not objects, or whose trimmed name is blank, are skipped,
                    // so a list of three entries with one empty name loads as two fields.
                    val item = array.optJSONObject(i) ?: continue
                    val name = item.optString("name").trim()
                    if (name.isBlank()) continue
                    // A name longer than CustomFieldNameMaxLength is cut after trimming. A blank
                    // id gets a fresh newId() on every load until the form is saved again, so that
                    // field's id differs between loads.
                    add(
                        CustomOrderField(
                            // Пустой id заменяется новым.
                            id = item.optString("id").ifBlank { newId() },
                            name = name.take(CustomFieldNameMaxLength),
                            enabled = item.optBoolean("enabled", true)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Writes id, name and enabled exactly as given. Names are neither trimmed nor shortened here,
     * because loadCustomOrderFields does both when reading.
     */
    private fun serializeCustomOrderFields(fields: List<CustomOrderField>): String {
        val array = JSONArray()
        fields.forEach { field ->
            val item = JSONObject()
            item.put("id", field.id)
            item.put("name", field.name)
            item.put("enabled", field.enabled)
            array.put(item)
        }
        return array.toString()
    }

    // ── Настройки формы заказчика ────────────────────────────────────────────

    fun loadClientFormSettings() = ClientFormSettings(
        address = AppSettings.getBoolean(KEY_CF_ADDRESS, true),
        notes = AppSettings.getBoolean(KEY_CF_NOTES, true),
        customFields = loadCustomOrderFields(KEY_CF_CUSTOM)
    )

    fun saveClientFormSettings(
        settings: ClientFormSettings
    ) {
        AppSettings.putBoolean(KEY_CF_ADDRESS, settings.address)
        AppSettings.putBoolean(KEY_CF_NOTES, settings.notes)
        AppSettings.putString(
            KEY_CF_CUSTOM,
            serializeCustomOrderFields(settings.customFields)
        )
    }

    // ── Блоки дашборда профиля ───────────────────────────────────────────────

    fun loadProfileLayoutSettings(): ProfileLayoutSettings {
        // Новый ключ имеет приоритет. Если его ещё нет, секция считается скрытой
        // только когда отключены все прежние метрики разом.
        val lifetime = when {
            AppSettings.contains(KEY_PL_SUMMARY) -> AppSettings.getBoolean(KEY_PL_SUMMARY, true)
            AppSettings.contains(KEY_PL_CLIENTS) ||
                AppSettings.contains(KEY_PL_ORDERS) ||
                AppSettings.contains(KEY_PL_CALLS) ||
                AppSettings.contains(KEY_PL_PROFIT) -> {
                // Missing legacy keys count as true, so the summary is hidden only when all four
                // legacy flags are present and false. For example, pl_clients=false with the other
                // three unsaved still gives true.
                AppSettings.getBoolean(KEY_PL_CLIENTS, true) ||
                    AppSettings.getBoolean(KEY_PL_ORDERS, true) ||
                    AppSettings.getBoolean(KEY_PL_CALLS, true) ||
                    AppSettings.getBoolean(KEY_PL_PROFIT, true)
            }
            else -> true
        }
        return ProfileLayoutSettings(
            lifetimeSummary = lifetime,
            periodFilter = AppSettings.getBoolean(KEY_PL_PERIOD, true),
            finance = AppSettings.getBoolean(KEY_PL_FINANCE, true),
            trend = AppSettings.getBoolean(KEY_PL_TREND, true),
            activity = AppSettings.getBoolean(KEY_PL_ACTIVITY, true),
            incomeMix = AppSettings.getBoolean(KEY_PL_INCOME, true),
            clientInsights = AppSettings.getBoolean(KEY_PL_INSIGHTS, true),
            cashMovement = AppSettings.getBoolean(KEY_PL_CASH, true),
            debts = AppSettings.getBoolean(KEY_PL_DEBTS, true)
        )
    }

    /**
     * Only the combined pl_summary key is written. The older per-metric keys stay in storage but
     * stop mattering, because pl_summary is checked first.
     */
    fun saveProfileLayoutSettings(settings: ProfileLayoutSettings) {
        AppSettings.putBoolean(KEY_PL_SUMMARY, settings.lifetimeSummary)
        AppSettings.putBoolean(KEY_PL_PERIOD, settings.periodFilter)
        AppSettings.putBoolean(KEY_PL_FINANCE, settings.finance)
        AppSettings.putBoolean(KEY_PL_TREND, settings.trend)
        AppSettings.putBoolean(KEY_PL_ACTIVITY, settings.activity)
        AppSettings.putBoolean(KEY_PL_INCOME, settings.incomeMix)
        AppSettings.putBoolean(KEY_PL_INSIGHTS, settings.clientInsights)
        AppSettings.putBoolean(KEY_PL_CASH, settings.cashMovement)
        AppSettings.putBoolean(KEY_PL_DEBTS, settings.debts)
    }

    // ── Серия ежедневных открытий ────────────────────────────────────────────

    /**
     * Сохраняет факт входа в текущий календарный день. Несколько открытий за один день
     * не добавляют серию повторно, а пропуск любого дня возвращает её к единице.
     */
    fun recordAppOpen(): VisitStreak {
        // Days are compared as Calendars.startOfDay values, so opens at different times of one day
        // map to the same value.
        val today = Calendars.startOfDay(Calendars.nowMillis())
        val lastOpen = AppSettings.getLong(KEY_LAST_OPEN_DAY, -1L)
        val savedStreak = AppSettings.getInt(KEY_VISIT_STREAK, 0)
        val savedBest = AppSettings.getInt(KEY_BEST_VISIT_STREAK, 0)
        // A repeat open on the same day returns without writing anything; coerceAtLeast(1) keeps
        // the reported streak at one or more.
        if (lastOpen == today) {
            val current = savedStreak.coerceAtLeast(1)
            return VisitStreak(current, maxOf(savedBest, current))
        }
        // Example: a last open equal to plusDays(today, -1) with a saved streak of 4 gives 5. Any
        // other stored day, including the missing-key -1, restarts at 1.
        val streak = if (lastOpen == Calendars.plusDays(today, -1)) savedStreak + 1 else 1
        val best = maxOf(savedBest, streak)
        // The day, streak and best are written together, so a second call on the same day takes
        // the early-return branch.
        AppSettings.putLong(KEY_LAST_OPEN_DAY, today)
        AppSettings.putInt(KEY_VISIT_STREAK, streak)
        AppSettings.putInt(KEY_BEST_VISIT_STREAK, best)
        return VisitStreak(streak, best)
    }

    /**
     * Reads without recording a visit or writing anything; best is reported as at least the
     * current streak.
     */
    fun loadVisitStreak(): VisitStreak {
        val streak = AppSettings.getInt(KEY_VISIT_STREAK, 0)
        val best = AppSettings.getInt(KEY_BEST_VISIT_STREAK, 0)
        return VisitStreak(streak, maxOf(best, streak))
    }

    // ── Таймер подписки ──────────────────────────────────────────────────────

    /**
     * Дата окончания доступа (начало дня). Если она ещё не сохранена, выставляется
     * неделя от начала сегодняшнего дня.
     */
    fun loadSubscriptionEndMs(): Long {
        // This key string is repeated literally in the load and save methods, so all copies must
        // stay identical.
        val stored = AppSettings.getLong("subscription_end_day", -1L)
        // A negative value, including the -1 default for a missing key, makes the method create
        // and persist an end day seven days after the start of today. Later calls then return that
        // same value.
        if (stored >= 0L) return stored
        val fresh = Calendars.plusDays(Calendars.startOfDay(Calendars.nowMillis()), 7)
        AppSettings.putLong("subscription_end_day", fresh)
        return fresh
    }

    /** Сохраняет дату окончания доступа, если она положительна. */
    fun saveSubscriptionEndMs(endMs: Long) {
        // Zero and negative values are ignored, so this method cannot clear the end day or set it
        // to a non-positive value.
        if (endMs > 0L) AppSettings.putLong("subscription_end_day", endMs)
    }

    /** Число полных дней до окончания доступа, не меньше нуля. */
    fun loadSubscriptionDaysLeft(): Int {
        val today = Calendars.startOfDay(Calendars.nowMillis())
        // Integer division truncates, so an end 2.5 days after the start of today gives 2. An end
        // already passed gives a negative count, which the next line clamps to 0. This call may
        // also create the end day through loadSubscriptionEndMs.
        val days = (loadSubscriptionEndMs() - today) / 86_400_000L
        return days.toInt().coerceAtLeast(0)
    }

    // ── Достижения ───────────────────────────────────────────────────────────

    fun isAllAchievementsNotified(): Boolean = AppSettings.getBoolean(KEY_ALL_ACHIEVEMENTS_NOTIFIED, false)
    fun setAllAchievementsNotified(notified: Boolean) = AppSettings.putBoolean(KEY_ALL_ACHIEVEMENTS_NOTIFIED, notified)
    fun areAchievementsGranted(): Boolean = AppSettings.getBoolean(KEY_ACHIEVEMENTS_GRANTED, false)

    /**
     * Returns 0 until resetWorkProgress has stored a baseline.
     */
    fun loadAchievementClientBaseline(): Int =
        AppSettings.getInt(KEY_ACHIEVEMENT_CLIENT_BASELINE, 0)

    /**
     * Сбрасывает достижения и серию посещений; текущее число заказчиков
     * сохраняется как новая база.
     */
    fun resetWorkProgress(clientCount: Int) {
        // Both achievement flags and both streak counters are cleared in the same call as the
        // baseline update.
        AppSettings.putBoolean(KEY_ACHIEVEMENTS_GRANTED, false)
        AppSettings.putBoolean(KEY_ALL_ACHIEVEMENTS_NOTIFIED, false)
        AppSettings.putInt(KEY_VISIT_STREAK, 0)
        AppSettings.putInt(KEY_BEST_VISIT_STREAK, 0)
        // -1 is the same value getLong returns for a missing key, so the next recordAppOpen sees
        // no recorded day, as on a first open.
        AppSettings.putLong(KEY_LAST_OPEN_DAY, -1L)
        // A negative client count is stored as 0.
        AppSettings.putInt(KEY_ACHIEVEMENT_CLIENT_BASELINE, clientCount.coerceAtLeast(0))
    }
}
