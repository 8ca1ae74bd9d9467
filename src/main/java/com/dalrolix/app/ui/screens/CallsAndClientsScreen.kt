/*
 * Shows either a searchable clients list or a sortable call log, switched by two filter chips, and
 * hosts the shared header that each child screen places at its top. Local state holds the chosen
 * chip, the raw search text with a debounced copy, the call sort mode and whether the sort dialog
 * is open. The sort mode is read from AppPreferences when first remembered and written back
 * whenever the user picks a new one in the dialog. The dialog is composed after the main Box, so
 * it draws over whichever list is showing.
 */
package com.dalrolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.CallEntry
import com.dalrolix.app.data.model.CallSortMode
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.platform.PlatformFeatures
import com.dalrolix.app.ui.theme.AppEmptyState
import com.dalrolix.app.ui.theme.AppFilterChip
import com.dalrolix.app.ui.theme.AppScreenHeader
import com.dalrolix.app.ui.theme.AppSearchField
import com.dalrolix.app.ui.theme.AppSortBar
import com.dalrolix.app.ui.theme.AppSortGroup
import com.dalrolix.app.ui.theme.AppSortOption
import com.dalrolix.app.ui.theme.AppSortPickerDialog
import com.dalrolix.app.ui.theme.appScreenTopPadding
import com.dalrolix.app.ui.theme.rememberDebouncedValue
import com.dalrolix.app.ui.theme.tr

@Composable
fun CallsAndClientsScreen(
    callLogs: List<CallEntry>,
    clients: List<Client>,
    clientOrderCounts: Map<String, Int>,
    clientPhoneNameMap: Map<String, String>,
    currentLanguage: AppLanguage = AppLanguage.RU,
    showCalls: Boolean = true,
    reselectTick: Int = 0,
    onOpenClientEditor: (ClientEditorTarget) -> Unit
) {
    val haptic = LocalHapticFeedback.current
    // Read on every composition. When this is false, the calls view shows no sort bar, and it
    // shows an empty state only if the passed call list is also empty.
    val callLogAvailable = PlatformFeatures.hasCallLog
    var selectedFilter by remember { mutableStateOf(ContactsFilter.CLIENTS) }
    var searchInput by remember { mutableStateOf("") }
    // The search field binds to searchInput, but ClientsScreen receives only this debounced value,
    // so the list filters on the delayed text.
    val searchQuery = rememberDebouncedValue(searchInput)
    // Loaded once, when this state is first remembered. Later changes reach preferences only
    // through the dialog's onSelect, which saves each new mode.
    var callSortMode by remember { mutableStateOf(AppPreferences.loadCallsSortMode()) }
    var showCallSortPicker by remember { mutableStateOf(false) }

    // When calls are hidden, the chip selection is reset to CLIENTS. If calls are shown again
    // later, the screen returns to the clients list rather than to a stale CALLS selection.
    LaunchedEffect(showCalls) {
        if (!showCalls) {
            selectedFilter = ContactsFilter.CLIENTS
        }
    }

    val backgroundColor = MaterialTheme.colorScheme.background

    // Hidden calls force clients mode even if the filter still says CALLS. For example, with
    // showCalls = false and selectedFilter = CALLS, this is true.
    val isClientsMode = !showCalls || selectedFilter == ContactsFilter.CLIENTS

    // Built as a lambda so the child screen decides where the header goes. It reads current state
    // on each call. In calls mode without a call log, it shows neither the search field nor the
    // sort bar, only the title and chips.
    val listHeader: @Composable () -> Unit = {
        AppScreenHeader(tr("Контакты", "Contacts", "联系人")) {
            if (isClientsMode) {
                AppSearchField(
                    value = searchInput,
                    onValueChange = { searchInput = it },
                    placeholder = tr("Имя или телефон", "Name or phone", "姓名或电话"),
                    modifier = Modifier.fillMaxWidth()
                )
            } else if (callLogAvailable) {
                // Tapping the bar only opens the picker. The mode itself changes in the dialog's
                // onSelect.
                AppSortBar(
                    label = callSortMode.localizedTitle(),
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        showCallSortPicker = true
                    }
                )
            }

            // The chips are shown only when calls are enabled, since the clients list is the only
            // view otherwise.
            if (showCalls) {
                Spacer(modifier = Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each chip has weight 1f, so the two chips split the row width equally after
                    // the 8.dp gap.
                    AppFilterChip(
                        selected = selectedFilter == ContactsFilter.CLIENTS,
                        label = tr("Клиенты", "Clients", "客户"),
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            selectedFilter = ContactsFilter.CLIENTS
                        },
                        modifier = Modifier.weight(1f)
                    )
                    AppFilterChip(
                        selected = selectedFilter == ContactsFilter.CALLS,
                        label = tr("Звонки", "Calls", "通话"),
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            selectedFilter = ContactsFilter.CALLS
                        },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.TopStart
    ) {
        // The order of the branches decides the view. Clients mode wins first. Next, the
        // empty-state notice appears only when there is no call log and no entries. Otherwise
        // CallLogScreen runs, even without a call log, as long as entries were passed in.
        when {
            isClientsMode -> {
                // The onEditClient lambda is remembered with onOpenClientEditor as its key. It is
                // rebuilt only when that callback changes, and each client is wrapped in a
                // ClientEditorTarget.
                ClientsScreen(
                    clients = clients,
                    clientOrderCounts = clientOrderCounts,
                    searchQuery = searchQuery,
                    listHeader = listHeader,
                    reselectTick = reselectTick,
                    onEditClient = remember(onOpenClientEditor) { { c -> onOpenClientEditor(ClientEditorTarget(client = c)) } }
                )
            }

            !callLogAvailable && callLogs.isEmpty() -> {
                // No child screen is present here to host the header, so this Column applies the
                // screen padding and calls listHeader itself above the message.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = 20.dp, top = appScreenTopPadding, end = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    listHeader()
                    AppEmptyState(
                        message = tr(
                            "Данная функция доступна только на Android",
                            "This feature is only available on Android",
                            "该功能仅在 Android 上可用"
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                    )
                }
            }

            else -> {
                // The calls view has no search field, so it gets an empty query. Tapping
                // create-contact opens the editor prefilled with the call's name and phone.
                CallLogScreen(
                    callLogs = callLogs,
                    clientPhoneNameMap = clientPhoneNameMap,
                    searchQuery = "",
                    sortMode = callSortMode,
                    currentLanguage = currentLanguage,
                    listHeader = listHeader,
                    reselectTick = reselectTick,
                    onCreateContact = { phone, name ->
                        onOpenClientEditor(ClientEditorTarget(initialName = name, initialPhone = phone))
                    }
                )
            }
        }
    }

    // Composed after the Box so the picker appears above the list.
    if (showCallSortPicker) {
        // Options are keyed by enum name, matching selectedKey. In onSelect, an id that matches no
        // CallSortMode returns early, which leaves the mode, the preferences and the open dialog
        // unchanged.
        AppSortPickerDialog(
            groups = callSortGroups(),
            selectedKey = callSortMode.name,
            onSelect = { id ->
                val mode = CallSortMode.entries.firstOrNull { it.name == id } ?: return@AppSortPickerDialog
                callSortMode = mode
                AppPreferences.saveCallsSortMode(mode)
                showCallSortPicker = false
            },
            onDismiss = { showCallSortPicker = false }
        )
    }
}

/**
 * Composable because tr is called inside a composition. The same titles serve both the sort bar
 * label and the dialog options, so the two always match.
 */
@Composable
private fun CallSortMode.localizedTitle(): String = when (this) {
    CallSortMode.NEWEST -> tr("Сначала свежие", "Newest first", "最新优先")
    CallSortMode.OLDEST -> tr("Сначала старые", "Oldest first", "最早优先")
    CallSortMode.MISSED_FIRST -> tr("Сначала пропущенные", "Missed first", "未接优先")
    CallSortMode.INCOMING_FIRST -> tr("Сначала входящие", "Incoming first", "来电优先")
    CallSortMode.OUTGOING_FIRST -> tr("Сначала исходящие", "Outgoing first", "去电优先")
}

/**
 * Splits the five modes into a date group (newest or oldest) and a call-type group (missed,
 * incoming or outgoing first). Each option's key is the enum name that onSelect looks up.
 */
@Composable
private fun callSortGroups(): List<AppSortGroup> = listOf(
    AppSortGroup(
        title = tr("Дата", "Date", "日期"),
        options = listOf(
            AppSortOption(CallSortMode.NEWEST.name, CallSortMode.NEWEST.localizedTitle()),
            AppSortOption(CallSortMode.OLDEST.name, CallSortMode.OLDEST.localizedTitle())
        )
    ),
    AppSortGroup(
        title = tr("Тип", "Type", "类型"),
        options = listOf(
            AppSortOption(CallSortMode.MISSED_FIRST.name, CallSortMode.MISSED_FIRST.localizedTitle()),
            AppSortOption(CallSortMode.INCOMING_FIRST.name, CallSortMode.INCOMING_FIRST.localizedTitle()),
            AppSortOption(CallSortMode.OUTGOING_FIRST.name, CallSortMode.OUTGOING_FIRST.localizedTitle())
        )
    )
)

/**
 * Backs the two chips. Its value matters only while calls are shown.
 */
private enum class ContactsFilter {
    CLIENTS, CALLS
}
