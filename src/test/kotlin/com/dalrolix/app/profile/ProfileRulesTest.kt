/*
 * Checks the calculations behind the Profile tab with no Android setup: computeAnalytics for
 * period filtering and money totals, computeLifetimeProfit against it, and computeAchievements for
 * unlock rules. Amounts go in as hundredths of the figures the results report, so 10_000 in reads
 * as 100.0 out.
 */
package com.dalrolix.app.profile

import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderItem
import com.dalrolix.app.data.model.VisitStreak
import com.dalrolix.app.data.util.Calendars
import com.dalrolix.app.ui.screens.AchievementId
import com.dalrolix.app.ui.screens.AnalyticsPeriod
import com.dalrolix.app.ui.screens.computeAchievements
import com.dalrolix.app.ui.screens.computeAnalytics
import com.dalrolix.app.ui.screens.computeLifetimeProfit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Profile tab rests on: period bounds and profit of computeAnalytics, achievement unlocks. */
class ProfileRulesTest {
    private val day = 86_400_000L
    private val now = Calendars.nowMillis()

    /**
     * The amount paid defaults to the fee, so an order is fully paid unless a test says otherwise.
     */
    private fun order(fee: Long = 10_000, paid: Long = fee, at: Long = now, items: List<OrderItem> = emptyList()) =
        Order(clientName = "Анна", clientPhone = "", title = "Ремонт", laborFee = fee, amountPaid = paid, createdAt = at, items = items)

    @Test fun periodBoundsCountOnlyOrdersInside() {
        // The orders are 0, 6, 8 and 40 days old. Today holds only the first, a week the first
        // two, a month all but the 40-day one, and ALL all four.
        val orders = listOf(order(at = now), order(at = now - 6 * day), order(at = now - 8 * day), order(at = now - 40 * day))
        fun count(period: AnalyticsPeriod, start: Long? = null, end: Long? = null) =
            computeAnalytics(orders, emptyList(), period, start, end).periodOrderCount
        assertEquals(4, count(AnalyticsPeriod.ALL))
        assertEquals(1, count(AnalyticsPeriod.TODAY))
        assertEquals(2, count(AnalyticsPeriod.WEEK))
        assertEquals(3, count(AnalyticsPeriod.MONTH))
        // A custom range includes its whole last day; without both dates it is not a filter.
        val eightDaysAgo = Calendars.startOfDay(now - 8 * day)
        // The 8-day-old order sits later in its day than that day's midnight, so a range starting
        // and ending on that midnight still counts it. No other order falls on that day.
        assertEquals(1, count(AnalyticsPeriod.CUSTOM_DATE, eightDaysAgo, eightDaysAgo))
        assertEquals(4, count(AnalyticsPeriod.CUSTOM_DATE, eightDaysAgo, null))
    }

    @Test fun profitCountsOnlyTheCollectedShareAndSignedExpenses() {
        val halfPaid = order(fee = 10_000, paid = 5_000)
        val withMaterial = order(fee = 0, paid = 7_000, items = listOf(OrderItem(name = "Кран", costPrice = 3_000, retailPrice = 7_000)))
        // The plain expense of 20 lowers profit and the income of 5 raises it, which is why
        // extraExpenses nets to 15.
        val expenses = listOf(Expense(amount = 2_000), Expense(amount = 500, isIncome = true))
        val data = computeAnalytics(listOf(halfPaid, withMaterial), emptyList(), AnalyticsPeriod.ALL, null, null, expenses)
        assertEquals(120.0, data.totalRevenue, 1e-9)      // 50 collected + 70
        assertEquals(30.0, data.totalCost, 1e-9)
        assertEquals(75.0, data.netProfit, 1e-9)          // 50 + 40 − 20 + 5
        assertEquals(75.0, data.avgMargin, 1e-9)          // order profit 90 of revenue 120, before expenses
        assertEquals(15.0, data.extraExpenses, 1e-9)
        // Only the half-paid order owes anything, 100 − 50. The material order has its full 70
        // paid, so the partial count is 1.
        assertEquals(50.0, data.outstandingBalance, 1e-9)
        assertEquals(1, data.outstandingPartialCount)
        assertEquals(data.lifetimeProfit, computeLifetimeProfit(listOf(halfPaid, withMaterial), expenses), 1e-9)
    }

    @Test fun achievementsUnlockFromOrdersClientsAboveBaselineAndBestStreak() {
        // Ten orders reach the first two order badges. Thirty clients over a baseline of 22 count
        // as 8, which unlocks CLIENTS_5 alone. A best streak of 9 unlocks STREAK_7 although the
        // current run is 2.
        val states = computeAchievements(orderCount = 10, clientCount = 30, visitStreak = VisitStreak(current = 2, best = 9), clientBaseline = 22)
        val unlocked = states.filter { it.unlocked }.map { it.id }.toSet()
        assertEquals(setOf(AchievementId.FIRST_ORDER, AchievementId.ORDERS_10, AchievementId.CLIENTS_5, AchievementId.STREAK_7), unlocked)
        // Progress on a streak badge follows the current run, not the best one.
        assertEquals(2, states.first { it.id == AchievementId.STREAK_30 }.current)
        // The granted flag unlocks every achievement even with zero counts.
        assertTrue(computeAchievements(0, 0, VisitStreak(), granted = true).all { it.unlocked })
        // Three clients under a baseline of 10 give progress 0, not a negative number.
        assertEquals(0, computeAchievements(0, 3, VisitStreak(), clientBaseline = 10).first { it.id == AchievementId.CLIENTS_5 }.current)
    }
}
