/*
 * Renders the profile tab as one lazily scrolled column: a header, a lifetime summary, a period
 * filter and analytics cards, each shown only when its layout flag is on. Lifetime profit and the
 * period analytics are computed off the main thread in a produceState block, and the cards read
 * the resulting ProfileCompute. A custom date range comes from a dialog. The picker's raw millis
 * are kept to reseed the dialog, while the converted millis drive the analytics. Achievements are
 * recomputed only when their count or preference keys change, and each rise of reselectTick
 * scrolls the list back to the top.
 */
package com.dalrolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.model.CallEntry
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderFormSettings
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.data.model.ProfileLayoutSettings
import com.dalrolix.app.data.model.UserProfile
import com.dalrolix.app.data.util.Calendars
import com.dalrolix.app.platform.AppDateFormat
import com.dalrolix.app.platform.AppDispatchers
import com.dalrolix.app.platform.PlatformFeatures
import com.dalrolix.app.ui.theme.AppFilterChip
import com.dalrolix.app.ui.theme.AppScreenHeader
import com.dalrolix.app.ui.theme.LocalAppLanguage
import com.dalrolix.app.ui.theme.appBottomContentPadding
import com.dalrolix.app.ui.theme.appScreenTopPadding
import com.dalrolix.app.ui.theme.tr
import kotlinx.coroutines.withContext

/**
 * Holds period and date-range state locally. It receives all lists and settings from the caller
 * and reports only badge clicks back through onVerifiedBadgeClick.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    orders: List<Order>,
    callLogs: List<CallEntry> = emptyList(),
    clients: List<Client> = emptyList(),
    expenses: List<Expense> = emptyList(),
    userProfile: UserProfile = UserProfile(),
    layoutSettings: ProfileLayoutSettings = ProfileLayoutSettings(),
    orderFormSettings: OrderFormSettings = OrderFormSettings(),
    reselectTick: Int = 0,
    onVerifiedBadgeClick: () -> Unit = {},
) {
    val haptic = LocalHapticFeedback.current
    val language = LocalAppLanguage.current
    val canReadCallLog = PlatformFeatures.hasCallLog
    // Call stats are treated as supported if the platform can read the call log or the caller
    // passed calls anyway. When false, the activity row shows an unavailable card and client
    // insights hide contact metrics.
    val callStatsSupported = canReadCallLog || callLogs.isNotEmpty()
    // The period starts at ALL on each new composition of this screen, because remember does not
    // survive leaving it.
    var selectedPeriod by remember { mutableStateOf(AnalyticsPeriod.ALL) }
    // These are local start-of-day millis fed to computeAnalytics. They stay null until the dialog
    // is confirmed.
    var selectedStartDateMs by remember { mutableStateOf<Long?>(null) }
    var selectedEndDateMs by remember { mutableStateOf<Long?>(null) }
    // These hold the picker's unconverted selection, so reopening the dialog shows the last chosen
    // range.
    var pickerStartRawMs by remember { mutableStateOf<Long?>(null) }
    var pickerEndRawMs by remember { mutableStateOf<Long?>(null) }
    var showDateRangeDialog by remember { mutableStateOf(false) }
    // This is true if at least one analytics card is enabled. When none is, only lifetime profit
    // is computed and the period filter is hidden.
    val showProfileAnalytics = layoutSettings.finance ||
        layoutSettings.trend ||
        layoutSettings.activity ||
        layoutSettings.incomeMix ||
        layoutSettings.clientInsights ||
        layoutSettings.debts
    // produceState cancels and restarts its producer whenever any listed key changes. The empty
    // ProfileCompute() is shown until the first result arrives. showProfileAnalytics is a key, so
    // turning a card on triggers the analytics pass.
    val computed by produceState(
        initialValue = ProfileCompute(),
        orders, callLogs, expenses, selectedPeriod, selectedStartDateMs, selectedEndDateMs, showProfileAnalytics,
    ) {
        // The computation runs on AppDispatchers.io instead of inside composition, and its result
        // replaces value in one assignment.
        value = withContext(AppDispatchers.io) {
            // Lifetime profit ignores the selected period and always uses every order and expense.
            val profit = computeLifetimeProfit(orders, expenses)
            if (showProfileAnalytics) {
                ProfileCompute(
                    profit,
                    computeAnalytics(
                        orders = orders,
                        callLogs = callLogs,
                        expenses = expenses,
                        period = selectedPeriod,
                        start = selectedStartDateMs,
                        end = selectedEndDateMs,
                    ),
                )
            } else {
                // With analytics off, only profit is set and data keeps ProfileCompute's
                // constructor default.
                ProfileCompute(lifetimeProfit = profit)
            }
        }
    }
    val lifetimeProfit = computed.lifetimeProfit
    val data = computed.data
    // These preference reads run on every recomposition rather than being remembered. Their
    // results are keys of the remember below, so a changed value recomputes achievements.
    val streak = AppPreferences.loadVisitStreak()
    val achievementsGranted = AppPreferences.areAchievementsGranted()
    val clientTrackingBaseline = AppPreferences.loadAchievementClientBaseline()
    // The keys are list sizes, not lists. Edits that leave the order and client counts unchanged
    // reuse the cached achievements.
    val achievements = remember(
        orders.size,
        clients.size,
        streak,
        achievementsGranted,
        clientTrackingBaseline,
    ) {
        computeAchievements(
            orderCount = orders.size,
            clientCount = clients.size,
            visitStreak = streak,
            granted = achievementsGranted,
            clientBaseline = clientTrackingBaseline,
        )
    }

    // The filter needs its own flag and at least one analytics card, because without analytics a
    // period would affect nothing on screen.
    val showPeriodFilter = layoutSettings.periodFilter && showProfileAnalytics

    val profileListState = rememberLazyListState()

    // The effect restarts for each new tick value. Skipping 0, the default, stops the list from
    // animating on first composition.
    LaunchedEffect(reselectTick) {
        if (reselectTick > 0) {
            profileListState.animateScrollToItem(0)
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        state = profileListState,
        contentPadding = PaddingValues(
            start = 20.dp,
            top = appScreenTopPadding,
            end = 20.dp,
            bottom = appBottomContentPadding,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Stable item keys let LazyColumn keep each card's state when other cards are toggled on
        // or off.
        item(key = "header") {
            AppScreenHeader(tr("Профиль", "Profile", "我的")) {
                ProfileHeroCard(
                    profile = userProfile,
                    achievements = achievements,
                    onVerifiedBadgeClick = onVerifiedBadgeClick,
                )
            }
        }
        // The completed count is taken over the full order list, unaffected by the selected
        // period.
        if (layoutSettings.lifetimeSummary) {
            item(key = "lifetime") {
                LifetimeSummaryCard(
                    totalClients = clients.size,
                    totalOrders = orders.size,
                    totalCompletedOrders = orders.count { it.status == OrderStatus.COMPLETED },
                    lifetimeProfit = lifetimeProfit,
                )
            }
        }

        if (showPeriodFilter) {
            item(key = "periods") {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One chip is created for each AnalyticsPeriod entry, in declaration order.
                    AnalyticsPeriod.entries.forEach { period ->
                        val hasDateRange = selectedStartDateMs != null && selectedEndDateMs != null
                        // Once both dates are set, the custom chip shows the range, for example
                        // "03.05 – 17.05". The non-null assertions rely on hasDateRange having
                        // just been checked.
                        val label = if (period == AnalyticsPeriod.CUSTOM_DATE && hasDateRange) {
                            val start = selectedStartDateMs!!
                            val end = selectedEndDateMs!!
                            "${AppDateFormat.format("dd.MM", start, language)} – ${AppDateFormat.format("dd.MM", end, language)}"
                        } else {
                            period.title()
                        }
                        AppFilterChip(
                            selected = selectedPeriod == period,
                            label = label,
                            onClick = {
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                selectedPeriod = period
                                if (period == AnalyticsPeriod.CUSTOM_DATE) {
                                    // The period switches before the dialog opens. If the dialog
                                    // is cancelled, CUSTOM_DATE stays selected with the previous
                                    // dates, or with nulls if none were ever applied.
                                    showDateRangeDialog = true
                                }
                            },
                        )
                    }
                }
            }
        }

        // This card and the ones after it read data, which may still be the initial or previous
        // result while a new computation runs.
        if (layoutSettings.finance) {
            item(key = "finance") {
                FinanceOverviewCard(
                    data = data,
                    useMaterialsInFinance = orderFormSettings.materials,
                    useWarrantyInFinance = orderFormSettings.warranty,
                )
            }
        }

        if (layoutSettings.debts) {
            item(key = "debts") {
                DebtsOverviewCard(data = data)
            }
        }

        if (layoutSettings.trend) {
            item(key = "trend") {
                ProfitTrendCard(
                    trend = data.trend,
                    period = selectedPeriod,
                )
            }
        }

        if (layoutSettings.activity) {
            item(key = "activity") {
                // IntrinsicSize.Max gives both cards in the row the height of the taller one, and
                // weight(1f) on each splits the width evenly.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OrdersActivityCard(
                        data = data,
                        modifier = Modifier.weight(1f),
                    )
                    // The right-hand slot is always filled, so the orders card keeps half the
                    // width even without call data.
                    if (callStatsSupported) {
                        CallsActivityCard(
                            data = data,
                            modifier = Modifier.weight(1f),
                        )
                    } else {
                        CallsUnavailableCard(
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }

        if (layoutSettings.incomeMix) {
            item(key = "breakdown") {
                IncomeBreakdownCard(
                    data = data,
                    useLabor = orderFormSettings.labor,
                    useMaterialsInFinance = orderFormSettings.materials,
                )
            }
        }

        if (layoutSettings.clientInsights) {
            item(key = "client_insights") {
                ClientInsightsCard(
                    data = data,
                    period = selectedPeriod,
                    showContactMetrics = callStatsSupported && layoutSettings.activity,
                )
            }
        }
    }

    // The dialog is composed only while the flag is true, so the picker state is recreated on each
    // opening, seeded with the last raw values.
    if (showDateRangeDialog) {
        val dateRangePickerState = rememberDateRangePickerState(
            initialSelectedStartDateMillis = pickerStartRawMs,
            initialSelectedEndDateMillis = pickerEndRawMs,
        )
        // On Apply, a missing end date falls back to the start date, giving a one-day range. If
        // nothing was picked, both values become null and the custom chip shows its plain title.
        // Raw values are stored for reseeding, and the converted values from
        // Calendars.pickerMillisToLocalStart are stored for analytics. Both sets of fields are
        // updated together, so the produceState keys change in the same frame.
        DatePickerDialog(
            onDismissRequest = { showDateRangeDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val startRaw = dateRangePickerState.selectedStartDateMillis
                        val endRaw = dateRangePickerState.selectedEndDateMillis ?: startRaw
                        pickerStartRawMs = startRaw
                        pickerEndRawMs = endRaw
                        selectedStartDateMs = startRaw?.let { Calendars.pickerMillisToLocalStart(it) }
                        selectedEndDateMs = endRaw?.let { Calendars.pickerMillisToLocalStart(it) }
                        showDateRangeDialog = false
                    },
                ) {
                    // Labels go through tr with Russian, English and Chinese variants.
                    Text(tr("Применить", "Apply", "应用"))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDateRangeDialog = false }) {
                    // Cancel only closes the dialog. It leaves the stored dates and the selected
                    // period unchanged.
                    Text(tr("Отмена", "Cancel", "取消"))
                }
            },
            colors = DatePickerDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            // The empty title and headline with the mode toggle off leave only the calendar grid.
            // weight(1f) lets it take the space the dialog's buttons leave free.
            DateRangePicker(
                state = dateRangePickerState,
                modifier = Modifier.weight(1f),
                title = {},
                headline = {},
                showModeToggle = false,
                colors = DatePickerDefaults.colors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    headlineContentColor = MaterialTheme.colorScheme.onBackground,
                    weekdayContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    selectedDayContentColor = MaterialTheme.colorScheme.onPrimary,
                    selectedDayContainerColor = MaterialTheme.colorScheme.primary,
                    todayDateBorderColor = MaterialTheme.colorScheme.primary,
                    dayInSelectionRangeContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.2f),
                ),
            )
        }
    }
}
