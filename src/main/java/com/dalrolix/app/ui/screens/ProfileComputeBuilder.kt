/*
 * Builds a ProfileCompute from orders, call logs and expenses: with needsAnalytics set it runs
 * full analytics over the selected period and date range, otherwise it computes only lifetime
 * profit.
 */
package com.dalrolix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.dalrolix.app.data.model.CallEntry
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.Order

private fun buildProfileCompute(
    needsAnalytics: Boolean,
    orders: List<Order>,
    callLogs: List<CallEntry>,
    expenses: List<Expense>,
    selectedPeriod: MutableState<AnalyticsPeriod>,
    selectedStartDateMs: MutableState<Long>,
    selectedEndDateMs: MutableState<Long>
): ProfileCompute {
    return if (needsAnalytics) {
        // The period and date states are read once, so the result reflects their values at call
        // time.
        val computed = computeAnalytics(
            orders,
            callLogs,
            selectedPeriod.value,
            selectedStartDateMs.value,
            selectedEndDateMs.value,
            expenses
        )
        val lifetimeProfit = computed.lifetimeProfit
        // Lifetime profit is taken from the analytics result instead of being computed separately.
        ProfileCompute(lifetimeProfit, computed)
    } else {
        // Without analytics only the lifetime profit is computed; the rest stays at defaults.
        val lifetimeProfit = computeLifetimeProfit(orders, expenses)
        ProfileCompute(lifetimeProfit, ComputedAnalyticsData())
    }
}
