/*
 * Renders the orders list screen: a header with search, a sort bar and status chips, followed by
 * either an empty-state message or one card per order. OrdersScreen holds the tab, search text,
 * sort mode and picker visibility as Compose state. Whenever the orders, the search query, the
 * language, the tab or the sort mode changes, it recomputes the visible list on AppDispatchers.io.
 * The filter uses matchesSearch and the order comes from OrderSortMode.comparator.
 * MasterOrderItemCard draws each row and hands taps back through onOrderClick, and the chosen sort
 * mode is written back to AppPreferences.
 */
package com.dalrolix.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderSortMode
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.data.model.PaymentStatus
import com.dalrolix.app.data.model.balanceDue
import com.dalrolix.app.data.model.hasOpenBalance
import com.dalrolix.app.data.model.paymentStatus
import com.dalrolix.app.platform.AppDispatchers
import com.dalrolix.app.ui.dialogs.formatVisitSummary
import com.dalrolix.app.ui.theme.AppEmptyState
import com.dalrolix.app.ui.theme.AppFilterChip
import com.dalrolix.app.ui.theme.AppScreenHeader
import com.dalrolix.app.ui.theme.AppSearchField
import com.dalrolix.app.ui.theme.AppSortBar
import com.dalrolix.app.ui.theme.AppSortGroup
import com.dalrolix.app.ui.theme.AppSortOption
import com.dalrolix.app.ui.theme.AppSortPickerDialog
import com.dalrolix.app.ui.theme.LocalAppLanguage
import com.dalrolix.app.ui.theme.AccentAmber
import com.dalrolix.app.ui.theme.AccentCoral
import com.dalrolix.app.ui.theme.AccentEmerald
import com.dalrolix.app.ui.theme.appBottomContentPadding
import com.dalrolix.app.ui.theme.appCardShape
import com.dalrolix.app.ui.theme.appChipShape
import com.dalrolix.app.ui.theme.appScreenTopPadding
import com.dalrolix.app.ui.theme.AppTitleFontFamily
import com.dalrolix.app.ui.theme.formatMoney
import com.dalrolix.app.ui.theme.localizedTitle
import com.dalrolix.app.ui.theme.localizedWarrantyPeriod
import com.dalrolix.app.ui.theme.rememberDebouncedValue
import com.dalrolix.app.ui.theme.tr
import com.dalrolix.app.ui.theme.warrantyDisplay

import kotlinx.coroutines.withContext

/**
 * Hosts the screen's UI state and derives the visible list from it. reselectTick is read only as a
 * change signal: each new positive value animates the list back to the top.
 */
@Composable
fun OrdersScreen(
    orders: List<Order>,
    currentLanguage: AppLanguage = AppLanguage.RU,
    reselectTick: Int = 0,
    onOrderClick: (Order) -> Unit
) {
    // The tab starts as ALL each time this composable enters composition, because it is remembered
    // but not saved.
    var selectedStatusTab by remember { mutableStateOf(OrderStatusTab.ALL) }
    val haptic = LocalHapticFeedback.current
    var searchInput by remember { mutableStateOf("") }
    // The search field shows searchInput immediately, while filtering, the empty-state text and
    // produceState all read searchQuery, the value returned by rememberDebouncedValue.
    val searchQuery = rememberDebouncedValue(searchInput)
    // Read from AppPreferences once, when first remembered. Later changes go through the sort
    // picker, which updates this state and persists it together.
    var sortMode by remember { mutableStateOf(AppPreferences.loadOrdersSortMode()) }
    var showSortPicker by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Also runs on first composition. Each tab switch jumps to the top without animation, so a
    // shorter filtered list never opens at a stale scroll offset.
    LaunchedEffect(selectedStatusTab) {
        listState.scrollToItem(0)
    }

    LaunchedEffect(reselectTick) {
        // The guard skips the initial value 0, so entering the screen never triggers the animated
        // scroll; only later tick changes do.
        if (reselectTick > 0) {
            listState.animateScrollToItem(0)
        }
    }

    // The list starts empty and is filled when the coroutine completes, so until then the
    // empty-state item renders. A change to any listed key cancels the running computation and
    // starts a new one, so results from superseded inputs are never assigned.
    val sortedFilteredOrders by produceState(
        emptyList<Order>(),
        orders,
        searchQuery,
        currentLanguage,
        selectedStatusTab,
        sortMode
    ) {
        // Inputs are captured into locals before switching dispatchers, so the background block
        // works from one consistent snapshot. The query is trimmed so surrounding spaces do not
        // stop a substring match.
        val q = searchQuery.trim()
        val tab = selectedStatusTab
        val comparator = sortMode.comparator()
        val lang = currentLanguage
        // Filtering and sorting run off the main thread. For a non-empty list the result is a new
        // list, and `value` is assigned back on the produceState coroutine.
        value = withContext(AppDispatchers.io) {
            orders
                .filter { order ->
                    if (tab == OrderStatusTab.UNPAID) {
                        // UNPAID is the only tab that is not a status match. It keeps orders with
                        // an open balance regardless of status and applies the search in the same
                        // clause. Net effect for every tab: tab predicate AND (blank query OR
                        // matchesSearch).
                        order.hasOpenBalance() &&
                            (q.isBlank() || order.matchesSearch(q, lang))
                    } else {
                        when (tab) {
                            // ALL reaches the `else -> true` branch, so it restricts nothing by
                            // status.
                            OrderStatusTab.NEW -> order.status == OrderStatus.NEW
                            OrderStatusTab.IN_PROGRESS -> order.status == OrderStatus.IN_PROGRESS
                            OrderStatusTab.COMPLETED -> order.status == OrderStatus.COMPLETED
                            else -> true
                        }
                    } &&
                        if (tab == OrderStatusTab.UNPAID) {
                            // The search was already applied in the UNPAID branch above, so it is
                            // not repeated here.
                            true
                        } else {
                            // A blank trimmed query keeps everything. For example, typing three
                            // spaces shows the full tab, and ordersEmptyLabel also treats that as
                            // no search.
                            q.isBlank() || order.matchesSearch(q, lang)
                        }
                }
                .sortedWith(comparator)
        }
    }

    // Single scrolling container: the header scrolls away with the cards instead of staying
    // pinned.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        state = listState,
        contentPadding = PaddingValues(
            start = 20.dp,
            top = appScreenTopPadding,
            end = 20.dp,
            bottom = appBottomContentPadding
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // A fixed key and contentType keep the header's item identity and scroll anchoring stable
        // while the cards below it change.
        item(key = "header", contentType = "header") {
            // Search, the sort bar and the status chips live inside the header item, so they share
            // its lifetime inside the lazy list.
            AppScreenHeader(title = tr("Заказы", "Orders", "订单")) {
                AppSearchField(
                    value = searchInput,
                    onValueChange = { searchInput = it },
                    placeholder = tr("Поиск..", "Search..", "搜索.."),
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(10.dp))
                // Tapping the sort bar only opens the picker; the mode changes only through the
                // dialog's onSelect.
                AppSortBar(
                    label = sortMode.localizedTitle(),
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        showSortPicker = true
                    }
                )
                Spacer(modifier = Modifier.height(10.dp))
                // The chip row scrolls horizontally, so five localized labels fit on narrow
                // screens without wrapping.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Every chip follows the same pattern: a haptic tick, then the tab assignment.
                    // That assignment triggers both the scroll-to-top effect and a new
                    // produceState run.
                    AppFilterChip(
                        selected = selectedStatusTab == OrderStatusTab.ALL,
                        label = tr("Все", "All", "全部"),
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            selectedStatusTab = OrderStatusTab.ALL
                        }
                    )
                    AppFilterChip(
                        selected = selectedStatusTab == OrderStatusTab.NEW,
                        label = tr("Новые", "New", "新订单"),
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            selectedStatusTab = OrderStatusTab.NEW
                        },
                        selectedContainer = MaterialTheme.colorScheme.secondary
                    )
                    // Amber is light enough that this chip sets black selected text, unlike the
                    // other colored chips.
                    AppFilterChip(
                        selected = selectedStatusTab == OrderStatusTab.IN_PROGRESS,
                        label = tr("В работе", "In work", "进行中"),
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            selectedStatusTab = OrderStatusTab.IN_PROGRESS
                        },
                        selectedContainer = AccentAmber,
                        selectedContentColor = Color.Black
                    )
                    AppFilterChip(
                        selected = selectedStatusTab == OrderStatusTab.COMPLETED,
                        label = tr("Завершенные", "Completed", "已完成"),
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            selectedStatusTab = OrderStatusTab.COMPLETED
                        },
                        selectedContainer = AccentEmerald
                    )
                    AppFilterChip(
                        selected = selectedStatusTab == OrderStatusTab.UNPAID,
                        label = tr("Не оплачены", "Unpaid", "未付款"),
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            selectedStatusTab = OrderStatusTab.UNPAID
                        },
                        selectedContainer = AccentCoral
                    )
                }
            }
        }

        // An empty result shows exactly one item sized to 55% of the list's viewport height,
        // rather than an empty list.
        if (sortedFilteredOrders.isEmpty()) {
            item(key = "empty_orders_state", contentType = "empty") {
                // The message is chosen from the unfiltered orders and the debounced query, so it
                // can tell "no orders at all" apart from "filtered away".
                AppEmptyState(
                    message = ordersEmptyLabel(
                        hasAnyOrders = orders.isNotEmpty(),
                        hasSearch = searchQuery.isNotBlank(),
                        tab = selectedStatusTab
                    ),
                    modifier = Modifier
                        .fillParentMaxHeight(0.55f)
                        .fillMaxWidth()
                )
            }
        } else {
            // Cards are keyed by order id, so ids must be unique within the list, because a lazy
            // list rejects duplicate keys. Stable keys let Compose keep each card's state when the
            // sort order changes.
            items(
                items = sortedFilteredOrders,
                key = { it.id },
                contentType = { "order_card" }
            ) { order ->
                MasterOrderItemCard(order = order, onOrderClick = onOrderClick)
            }
        }
    }

    // The dialog is composed only while the flag is set. Both choosing a valid mode and dismissing
    // clear the flag.
    if (showSortPicker) {
        // Option keys are the enum constant names, and onSelect maps them back with a lookup by
        // name. A key that matches no OrderSortMode is ignored, and the dialog stays open.
        AppSortPickerDialog(
            groups = OrderSortGroup.entries.map { group ->
                AppSortGroup(
                    title = group.localizedTitle(),
                    options = group.modes.map { mode ->
                        AppSortOption(mode.name, mode.localizedTitle())
                    }
                )
            },
            selectedKey = sortMode.name,
            onSelect = { key ->
                OrderSortMode.entries.find { it.name == key }?.let { mode ->
                    sortMode = mode
                    // Persisted right away, so the next time OrdersScreen is created it starts
                    // with this mode.
                    AppPreferences.saveOrdersSortMode(mode)
                    showSortPicker = false
                }
            },
            onDismiss = { showSortPicker = false }
        )
    }
}

/**
 * Draws one order row. The left column holds the title and three labeled facts; the right column
 * holds the total, an optional balance-due line and a status pill. Tapping anywhere on the card
 * reports the order through onOrderClick.
 */
@Composable
fun MasterOrderItemCard(order: Order, onOrderClick: (Order) -> Unit) {
    val currentLanguage = LocalAppLanguage.current
    val haptic = LocalHapticFeedback.current
    // Exhaustive over OrderStatus: the pill text uses the full color and the pill background uses
    // the same color at 18% alpha.
    val (statusColor, statusBg) = when (order.status) {
        OrderStatus.IN_PROGRESS -> AccentAmber to AccentAmber.copy(alpha = 0.18f)
        OrderStatus.NEW -> MaterialTheme.colorScheme.secondary.let { it to it.copy(alpha = 0.18f) }
        OrderStatus.COMPLETED -> AccentEmerald to AccentEmerald.copy(alpha = 0.18f)
    }

    // Formatting is cached per totalRevenue, so recomposition does not reformat an unchanged
    // amount.
    val revenueText = remember(order.totalRevenue) { formatMoney(order.totalRevenue) }
    // Blank-or-whitespace values become null, which the fact rows below read as "not set" and
    // render in muted style.
    val requestText = order.title.trim().takeIf { it.isNotBlank() }
    val clientText = order.clientName.trim().takeIf { it.isNotBlank() }
    // Re-formatted only when the date, the time or the language changes. A blank summary becomes
    // null, just like the other facts.
    val dateText = remember(order.scheduledDate, order.scheduledTime, currentLanguage) {
        formatVisitSummary(order.scheduledDate, order.scheduledTime, currentLanguage)
            .takeIf { it.isNotBlank() }
    }
    // The raw warranty text decides whether a value exists, but the text displayed comes from
    // warrantyDisplay for the current language.
    val warrantyText = order.warranty.trim().takeIf { it.isNotBlank() }?.let {
        order.warrantyDisplay(currentLanguage)
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The haptic tick fires before the callback, so feedback is given even if the
                // callback navigates away at once.
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onOrderClick(order)
            },
        shape = appCardShape,
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives this column all width the right column does not need, so long
            // titles ellipsize instead of pushing out the amount.
            Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                // A null title shows a localized placeholder in the muted color, the same
                // treatment OrderCardFact gives a missing value.
                Text(
                    text = requestText ?: tr("Без названия", "Untitled", "未命名"),
                    color = if (requestText != null) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.height(10.dp))
                OrderCardFact(
                    label = tr("Клиент", "Client", "客户"),
                    value = clientText ?: tr("Не указан", "Not set", "未指定"),
                    hasValue = clientText != null
                )
                Spacer(modifier = Modifier.height(6.dp))
                OrderCardFact(
                    label = tr("Дата", "Date", "日期"),
                    value = dateText ?: tr("Не указана", "Not set", "未指定"),
                    hasValue = dateText != null
                )
                Spacer(modifier = Modifier.height(6.dp))
                OrderCardFact(
                    label = tr("Гарантия", "Warranty", "保修"),
                    value = warrantyText ?: tr("Не указана", "Not set", "未指定"),
                    hasValue = warrantyText != null
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = revenueText,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 16.sp,
                    fontFamily = AppTitleFontFamily,
                    maxLines = 1
                )
                // The balance line appears only for orders with an open balance. PARTIAL payment
                // shows amber; any other open-balance status shows coral.
                if (order.hasOpenBalance()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    val paymentColor = when (order.paymentStatus()) {
                        PaymentStatus.PARTIAL -> AccentAmber
                        else -> AccentCoral
                    }
                    // balanceDue is formatted inside each language string. tr picks one string,
                    // but all three arguments are built before the call.
                    Text(
                        text = tr(
                            "Вам должны ${formatMoney(order.balanceDue())}",
                            "owed to you ${formatMoney(order.balanceDue())}",
                            "欠您 ${formatMoney(order.balanceDue())}"
                        ),
                        color = paymentColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
                // The status pill reuses the color pair chosen at the top of the card.
                Surface(shape = appChipShape, color = statusBg) {
                    Text(
                        text = order.status.localizedTitle(currentLanguage),
                        color = statusColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }
        }
    }
}

/**
 * One label/value line for the card. The label column has a fixed 78 dp width, so values in
 * consecutive rows start at the same x position whatever the label length.
 */
@Composable
private fun OrderCardFact(
    label: String,
    value: String,
    hasValue: Boolean
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.width(78.dp)
        )
        // hasValue switches both the color and the weight, so placeholders such as "Not set" read
        // as absent rather than as data.
        Text(
            text = value,
            color = if (hasValue) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            fontWeight = if (hasValue) FontWeight.Medium else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Localized names for every sort mode, used both for the sort bar label and for the picker
 * options. The `when` must stay exhaustive, so adding an OrderSortMode constant requires a new
 * branch.
 */
@Composable
private fun OrderSortMode.localizedTitle(): String = when (this) {
    OrderSortMode.STATUS_ACTIVE_FIRST -> tr("Сначала в работе", "In progress first", "进行中优先")
    OrderSortMode.STATUS_NEW_FIRST -> tr("Сначала новые", "New first", "新订单优先")
    OrderSortMode.STATUS_DONE_FIRST -> tr("Сначала готовые", "Completed first", "已完成优先")
    OrderSortMode.NEWEST -> tr("Сначала свежие", "Newest first", "最新优先")
    OrderSortMode.OLDEST -> tr("Сначала старые", "Oldest first", "最早优先")
    OrderSortMode.VISIT_SOONEST -> tr("Ближайший визит", "Soonest visit", "最近上门")
    OrderSortMode.UNSCHEDULED_FIRST -> tr("Сначала без даты", "No date first", "无日期优先")
    OrderSortMode.AMOUNT_HIGH -> tr("Сумма: больше", "Amount: high to low", "金额从高到低")
    OrderSortMode.AMOUNT_LOW -> tr("Сумма: меньше", "Amount: low to high", "金额从低到高")
    OrderSortMode.PROFIT_HIGH -> tr("Прибыль: больше", "Profit: high to low", "利润从高到低")
    OrderSortMode.PROFIT_LOW -> tr("Прибыль: меньше", "Profit: low to high", "利润从低到高")
    OrderSortMode.UNPAID_FIRST -> tr("Сначала долги", "Unpaid first", "未付款优先")
}

/**
 * The checks are ordered by priority. For example, with orders present, a search for "abc" and the
 * UNPAID tab, the result is "Nothing found", because hasSearch is checked before the tab. The
 * final else covers ALL with no search, such as the empty first frame before produceState
 * completes.
 */
@Composable
private fun ordersEmptyLabel(
    hasAnyOrders: Boolean,
    hasSearch: Boolean,
    tab: OrderStatusTab
): String = when {
    !hasAnyOrders -> tr("Заказов пока нет", "No orders yet", "暂无订单")
    hasSearch -> tr("Ничего не найдено", "Nothing found", "未找到结果")
    tab == OrderStatusTab.UNPAID -> tr("Нет неоплаченных заказов", "No unpaid orders", "暂无未付款订单")
    tab != OrderStatusTab.ALL -> tr("Нет заказов в этом статусе", "No orders in this status", "该状态暂无订单")
    else -> tr("Заказов пока нет", "No orders yet", "暂无订单")
}

/**
 * A case-insensitive substring match over the text fields. cleanPhone is matched case-sensitively,
 * which makes no difference for digits. The warranty also matches its localized period text, so
 * typing the period as displayed finds the order. Callers only pass a non-blank, trimmed query.
 */
private fun Order.matchesSearch(query: String, language: AppLanguage): Boolean =
    title.contains(query, ignoreCase = true) ||
        clientName.contains(query, ignoreCase = true) ||
        clientPhone.contains(query, ignoreCase = true) ||
        cleanPhone.contains(query) ||
        address.contains(query, ignoreCase = true) ||
        equipmentModel.contains(query, ignoreCase = true) ||
        description.contains(query, ignoreCase = true) ||
        warranty.contains(query, ignoreCase = true) ||
        warranty.localizedWarrantyPeriod(language).contains(query, ignoreCase = true)

/**
 * Builds the order for each sort mode. Every mode except NEWEST and OLDEST ends with the
 * newest-created tie-break, and sortedWith keeps equal elements in input order.
 */
private fun OrderSortMode.comparator(): Comparator<Order> {
    // A lower rank sorts earlier. These three helpers encode the status orderings named by the
    // STATUS_* modes.
    fun activeRank(status: OrderStatus): Int = when (status) {
        OrderStatus.IN_PROGRESS -> 0
        OrderStatus.NEW -> 1
        OrderStatus.COMPLETED -> 2
    }

    fun newFirstRank(status: OrderStatus): Int = when (status) {
        OrderStatus.NEW -> 0
        OrderStatus.IN_PROGRESS -> 1
        OrderStatus.COMPLETED -> 2
    }

    fun doneFirstRank(status: OrderStatus): Int = when (status) {
        OrderStatus.COMPLETED -> 0
        OrderStatus.IN_PROGRESS -> 1
        OrderStatus.NEW -> 2
    }

    // Rank 0 is an open balance whose payment status is not PARTIAL, rank 1 is an open balance
    // with PARTIAL payment, and rank 2 is no open balance.
    fun unpaidRank(order: Order): Int = when {
        !order.hasOpenBalance() -> 2
        order.paymentStatus() == PaymentStatus.PARTIAL -> 1
        else -> 0
    }

    // Shared tie-breaker: larger createdAt first.
    val newest = compareByDescending<Order> { it.createdAt }
    return when (this) {
        OrderSortMode.STATUS_ACTIVE_FIRST -> compareBy<Order> { activeRank(it.status) }.then(newest)
        OrderSortMode.STATUS_NEW_FIRST -> compareBy<Order> { newFirstRank(it.status) }.then(newest)
        OrderSortMode.STATUS_DONE_FIRST -> compareBy<Order> { doneFirstRank(it.status) }.then(newest)
        OrderSortMode.NEWEST -> newest
        // Ascending createdAt with no further tie-break, so equal timestamps keep their input
        // order.
        OrderSortMode.OLDEST -> compareBy { it.createdAt }
        OrderSortMode.VISIT_SOONEST -> compareBy<Order> {
            // 0 marks an unscheduled visit and is mapped to Long.MAX_VALUE, so those orders sort
            // after every scheduled one rather than first. For example, times 500, 0 and 200 sort
            // as 200, 500, then the unscheduled order.
            if (it.scheduledAtMillis == 0L) Long.MAX_VALUE else it.scheduledAtMillis
        }.then(newest)
        OrderSortMode.UNSCHEDULED_FIRST -> compareByDescending<Order> {
            // Descending on a Boolean puts true first, so orders with both date and time blank
            // come before any order with either set.
            it.scheduledDate.isBlank() && it.scheduledTime.isBlank()
        }.then(newest)
        OrderSortMode.AMOUNT_HIGH -> compareByDescending<Order> { it.totalRevenue }.then(newest)
        OrderSortMode.AMOUNT_LOW -> compareBy<Order> { it.totalRevenue }.then(newest)
        OrderSortMode.PROFIT_HIGH -> compareByDescending<Order> { it.netProfit }.then(newest)
        OrderSortMode.PROFIT_LOW -> compareBy<Order> { it.netProfit }.then(newest)
        // Sorted by rank, then by larger balance due, then newest. For example, an open balance of
        // 500 that is not partial (rank 0), a partial balance of 200 (rank 1) and a settled order
        // (rank 2) sort in that order. Two rank-0 orders owing 300 and 800 put the 800 one first.
        OrderSortMode.UNPAID_FIRST -> compareBy<Order> { unpaidRank(it) }
            .thenByDescending { it.balanceDue() }
            .then(newest)
    }
}
