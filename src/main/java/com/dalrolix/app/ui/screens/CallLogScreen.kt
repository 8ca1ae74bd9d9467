/*
 * Shows the call log as a lazy list of day sections. In the background, each call gets a display
 * name, is filtered by the search query and sorted by the chosen mode. Neighbouring calls with the
 * same cleaned number and type are then merged into one counted row, and rows are grouped by start
 * of day. The grouping runs again whenever the calls, sort mode, name map, query or language
 * change. Tapping a row opens the dialer, and rows for unsaved numbers offer a Save chip that
 * calls onCreateContact.
 */
package com.dalrolix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.CallEntry
import com.dalrolix.app.data.model.CallSortMode
import com.dalrolix.app.data.model.CallType
import com.dalrolix.app.data.util.Calendars
import com.dalrolix.app.platform.AppDateFormat
import com.dalrolix.app.platform.AppDispatchers
import com.dalrolix.app.platform.openPhoneDialer
import com.dalrolix.app.ui.theme.AppEmptyState
import com.dalrolix.app.ui.theme.appBottomContentPadding
import com.dalrolix.app.ui.theme.appCardShape
import com.dalrolix.app.ui.theme.appChipShape
import com.dalrolix.app.ui.theme.appScreenTopPadding
import com.dalrolix.app.ui.theme.IncomingCallColor
import com.dalrolix.app.ui.theme.MissedCallColor
import com.dalrolix.app.ui.theme.OutgoingCallColor
import com.dalrolix.app.ui.theme.tr

import kotlinx.coroutines.withContext

@Composable
fun CallLogScreen(
    callLogs: List<CallEntry>,
    clientPhoneNameMap: Map<String, String>,
    searchQuery: String = "",
    sortMode: CallSortMode = CallSortMode.NEWEST,
    currentLanguage: AppLanguage = AppLanguage.RU,
    listHeader: (@Composable () -> Unit)? = null,
    reselectTick: Int = 0,
    onCreateContact: (phone: String, name: String) -> Unit
) {
    val haptic = LocalHapticFeedback.current
    val listState = rememberLazyListState()

    // Повторный тап по вкладке Звонки — скролл наверх.
    LaunchedEffect(reselectTick) {
        // Tick 0 is the default, so the first composition does not scroll; each later tick value
        // restarts the effect and scrolls to item 0, which is the header when one is given.
        if (reselectTick > 0) listState.animateScrollToItem(0)
    }

    // Группировка по дням — в фоновом потоке.
    val groups by produceState(
        initialValue = emptyList<CallDayGroup>(),
        callLogs, sortMode, clientPhoneNameMap, searchQuery, currentLanguage
    ) {
        // The query is trimmed and the label translated before leaving the main thread; a change
        // to any produceState key cancels this producer and starts a new one.
        val query = searchQuery.trim()
        val newNumberLabel = tr("Новый номер", "New number", currentLanguage, "新号码")
        // groups keeps its previous value until this finishes, so the first frame sees an empty
        // list and shows the empty state.
        value = withContext(AppDispatchers.io) {
            // Для каждого звонка вычисляем displayName и isSavedContact.
            val mapped = callLogs.map { call ->
                val displayName = when {
                    // The entry's own name wins, then a non-blank map name for cleanPhone, then
                    // the new-number label; a map value of "" therefore still shows the label.
                    !call.name.isNullOrBlank() -> call.name
                    else -> clientPhoneNameMap[call.cleanPhone]?.takeIf { it.isNotBlank() } ?: newNumberLabel
                }
                // containsKey ignores the value, so a number mapped to a blank name counts as
                // saved and gets no Save chip.
                val isSaved = !call.name.isNullOrBlank() || clientPhoneNameMap.containsKey(call.cleanPhone)
                CallLogDisplayData(
                    call = call,
                    displayName = displayName,
                    timeLabel = AppDateFormat.time(call.timestamp),
                    matchedName = clientPhoneNameMap[call.cleanPhone],
                    isSavedContact = isSaved,
                    repeatCount = 1
                )
            }
            // A blank query keeps every call; otherwise a case-insensitive substring match on the
            // display name, raw phone or cleaned phone is enough, so the new-number label itself
            // can match.
            val filtered = mapped.filter { item ->
                query.isBlank() ||
                        item.displayName.contains(query, ignoreCase = true) ||
                        item.call.phone.contains(query, ignoreCase = true) ||
                        item.call.cleanPhone.contains(query, ignoreCase = true)
            }
            // Merging runs after sorting, so the sort mode decides which calls are neighbours:
            // sorted [A missed 10:05, A missed 9:00, B incoming] becomes [A missed ×2 at 10:05, B
            // incoming]; under MISSED_FIRST, missed calls from one number that were apart in time
            // can become neighbours and merge.
            val sorted = collapseConsecutiveCalls(filtered.sortedWith(sortMode.comparator()))
            // today is read once per run, so "Today" and "Yesterday" are relative to when the
            // grouping last ran; groupBy gathers each day into one group placed where that day
            // first appears, so a merged run spanning midnight lands under its first call's day.
            val today = Calendars.startOfDay(System.currentTimeMillis())
            // Порядок дней следует порядку сортировки.
            sorted.groupBy { Calendars.startOfDay(it.call.timestamp) }
                .map { (dayKey, items) ->
                    CallDayGroup(
                        dayKey = dayKey,
                        title = dayTitle(dayKey, currentLanguage, today),
                        items = items
                    )
                }
        }
    }

    // Item order is the optional header, then either the empty state or, for each group, its day
    // title followed by its call rows.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(
            start = 20.dp,
            top = appScreenTopPadding,
            end = 20.dp,
            bottom = appBottomContentPadding
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (listHeader != null) {
            item(key = "calls_header", contentType = "header") {
                listHeader()
            }
        }
        // Empty covers no calls, a search that filters everything out, and the moment before the
        // first background result.
        if (groups.isEmpty()) {
            item(key = "empty_calls_state") {
                EmptyCallsState()
            }
        } else {
            // Day keys are unique because groupBy yields each start-of-day once.
            groups.forEach { group ->
                // Заголовок раздела («Сегодня» / «Вчера» / дата).
                item(key = "day_${group.dayKey}") {
                    Text(
                        text = group.title,
                        modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 2.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // A merged row is keyed by the id of the first call in its run; the other calls of
                // the run get no row of their own.
                items(
                    count = group.items.size,
                    key = { group.items[it].call.id },
                    contentType = { "call_item" }
                ) { index ->
                    val item = group.items[index]
                    val call = item.call
                    // Both callbacks use the kept entry's raw phone; a null name is passed to
                    // onCreateContact as an empty string.
                    CallLogItemRow(
                        call = call,
                        displayName = item.displayName,
                        timeLabel = item.timeLabel,
                        isSavedContact = item.isSavedContact,
                        repeatCount = item.repeatCount,
                        onCall = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            openPhoneDialer(call.phone)
                        },
                        onCreateContact = { onCreateContact(call.phone, call.name.orEmpty()) }
                    )
                }
            }
        }
    }
}

/**
 * Tapping anywhere on the card calls onCall; the right column holds the time and a chip that is
 * clickable only for unsaved numbers.
 */
@Composable
private fun CallLogItemRow(
    call: CallEntry,
    displayName: String,
    timeLabel: String,
    isSavedContact: Boolean,
    repeatCount: Int,
    onCall: () -> Unit,
    onCreateContact: () -> Unit
) {
    val (typeColor, typeLabel) = when (call.type) {
        CallType.MISSED -> MissedCallColor to tr("Пропущенный", "Missed", "未接")
        CallType.INCOMING -> IncomingCallColor to tr("Входящий", "Incoming", "来电")
        CallType.OUTGOING -> OutgoingCallColor to tr("Исходящий", "Outgoing", "去电")
    }
    // For example, displayName "Anna" with repeatCount 3 gives "Anna  ×3"; a count of 1 shows the
    // name alone.
    val title = if (repeatCount > 1) "$displayName  ×$repeatCount" else displayName
    // A blank phone becomes null, so the subtitle shows only the type label with no leading
    // separator.
    val phone = call.phone.trim().ifBlank { null }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCall() },
        shape = appCardShape,
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = buildString {
                        if (phone != null) {
                            append(phone)
                            append("  ·  ")
                        }
                        append(typeLabel)
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = timeLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.height(6.dp))
                // For a saved contact the chip shows the call type in its colour at 16% alpha;
                // otherwise it shows Save in the primary colour, and its own clickable takes the
                // tap instead of the card's dial action.
                Surface(
                    modifier = if (!isSavedContact) {
                        Modifier.clickable(onClick = onCreateContact)
                    } else {
                        Modifier
                    },
                    shape = appChipShape,
                    color = if (isSavedContact) typeColor.copy(alpha = 0.16f)
                            else MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
                ) {
                    Text(
                        text = if (isSavedContact) typeLabel
                               else tr("Сохранить", "Save", "保存"),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = if (!isSavedContact) MaterialTheme.colorScheme.primary else typeColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

/** Сворачивает подряд идущие звонки с тем же номером и типом в одну строку с ×N. */
private fun collapseConsecutiveCalls(items: List<CallLogDisplayData>): List<CallLogDisplayData> {
    // An empty list is returned unchanged.
    if (items.isEmpty()) return items
    val collapsed = ArrayList<CallLogDisplayData>(items.size)
    // Each item is compared only with the last kept row, so only neighbours merge: A, A, B, A
    // gives A ×2, B, A.
    for (item in items) {
        val last = collapsed.lastOrNull()
        if (last != null &&
            last.call.cleanPhone == item.call.cleanPhone &&
            last.call.type == item.call.type
        ) {
            // The last row is replaced by a copy with the count raised by one; it keeps the first
            // call's entry, name and time label.
            collapsed[collapsed.lastIndex] = last.copy(repeatCount = last.repeatCount + 1)
        } else {
            collapsed.add(item)
        }
    }
    return collapsed
}

/**
 * One visible row: the call it stands for, its resolved texts, whether the number counts as saved,
 * and how many neighbouring calls it merges.
 */
private data class CallLogDisplayData(
    val call: CallEntry,
    val displayName: String,
    val timeLabel: String,
    val matchedName: String?,
    val isSavedContact: Boolean,
    val repeatCount: Int = 1
)

/**
 * dayKey is the start-of-day millis shared by all items, and it also serves as the lazy list key.
 */
private data class CallDayGroup(
    val dayKey: Long,
    val title: String,
    val items: List<CallLogDisplayData>
)

private fun dayTitle(dayStart: Long, lang: AppLanguage, today: Long): String {
    /**
     * Matched by exact equality against localStartOfDay keys: yesterday is today's key moved back
     * one calendar day, 23 or 25 hours across a daylight-saving change.
     */
    val yesterday = Calendars.plusDays(today, -1)
    /**
     * Any other day shows day and month only, so the same date in different years gets the same
     * title under different keys.
     */
    return when (dayStart) {
        today -> tr("Сегодня", "Today", lang, "今天")
        yesterday -> tr("Вчера", "Yesterday", lang, "昨天")
        else -> AppDateFormat.format("d MMMM", dayStart, lang)
    }
}

/**
 * Type-first modes put the chosen type ahead of the rest and order each part newest first;
 * sortedWith is stable, so equal timestamps keep their input order.
 */
private fun CallSortMode.comparator(): Comparator<CallLogDisplayData> {
    val defaultComparator = compareByDescending<CallLogDisplayData> { it.call.timestamp }

    return when (this) {
        CallSortMode.NEWEST -> defaultComparator
        CallSortMode.OLDEST -> compareBy { it.call.timestamp }
        CallSortMode.MISSED_FIRST -> {
            // Under a descending comparison true sorts before false, so calls of the chosen type
            // come first.
            compareByDescending<CallLogDisplayData> { it.call.type == CallType.MISSED }
                .then(defaultComparator)
        }
        CallSortMode.INCOMING_FIRST -> {
            compareByDescending<CallLogDisplayData> { it.call.type == CallType.INCOMING }
                .then(defaultComparator)
        }
        CallSortMode.OUTGOING_FIRST -> {
            compareByDescending<CallLogDisplayData> { it.call.type == CallType.OUTGOING }
                .then(defaultComparator)
        }
    }
}

/** Пустой журнал звонков (или ничего не найдено). */
@Composable
private fun LazyItemScope.EmptyCallsState() {
    // The same message also appears when a search matches nothing; the state fills 55% of the
    // list's height.
    AppEmptyState(
        message = tr("Звонков пока нет", "No calls yet", "暂无通话"),
        modifier = Modifier
            .fillParentMaxHeight(0.55f)
            .fillMaxWidth()
    )
}
