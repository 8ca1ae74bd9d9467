/*
 * Builds every dashboard figure for a chosen period from orders, call logs and signed expenses in
 * one pass over each list. A period predicate and a list of trend ranges are both built from a
 * single captured "now", so the KPI filter, the trend buckets and the new/returning split all
 * agree on the same instant. Each order adds to lifetime and trend profit whatever its date, and
 * only orders passing the predicate add to KPIs, client maps and outstanding balances. Expenses
 * then shift profit, and calls are matched against the phones of all orders.
 */
package com.dalrolix.app.ui.screens

import androidx.compose.runtime.Composable
import com.dalrolix.app.data.model.CallEntry
import com.dalrolix.app.data.model.CallType
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.ItemType
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.data.model.PaymentStatus
import com.dalrolix.app.data.model.balanceDue
import com.dalrolix.app.data.model.collectedProfit
import com.dalrolix.app.data.model.collectedShare
import com.dalrolix.app.data.model.effectivePaid
import com.dalrolix.app.data.model.hasOpenBalance
import com.dalrolix.app.data.model.paymentStatus
import com.dalrolix.app.data.model.toMajor
import com.dalrolix.app.data.util.Calendars
import com.dalrolix.app.data.util.TimeMillis
import com.dalrolix.app.ui.theme.tr

/**
 * Gives each period its label in three languages; CUSTOM_DATE shows a generic label rather than
 * the chosen dates.
 */
@Composable
internal fun AnalyticsPeriod.title(): String = when (this) {
    AnalyticsPeriod.ALL -> tr("Всё время", "All time", "全部时间")
    AnalyticsPeriod.TODAY -> tr("Сегодня", "Today", "今天")
    AnalyticsPeriod.WEEK -> tr("Неделя", "Week", "本周")
    AnalyticsPeriod.MONTH -> tr("Месяц", "Month", "本月")
    AnalyticsPeriod.CUSTOM_DATE -> tr("Период", "Period", "时间范围")
}

/**
 * Computes the dashboard metrics for [period] (or the [start, end] day range for CUSTOM_DATE):
 * KPI values, client and call metrics, the trend series and the lifetime profit.
 */
internal fun computeAnalytics(
    orders: List<Order>,
    callLogs: List<CallEntry>,
    period: AnalyticsPeriod,
    start: Long?,
    end: Long?,
    expenses: List<Expense> = emptyList(),
): ComputedAnalyticsData {
    // Captured once and passed to the predicate, the ranges and periodStartMs so no two of them
    // see different clocks.
    val now = Calendars.nowMillis()
    val todayStart = Calendars.startOfDay(now)

    val inPeriod = periodPredicate(period, start, end, now, todayStart)
    val ranges = trendRanges(period, start, end, now, todayStart)
    // Split into parallel sorted arrays so bucketIndexFor can binary-search them; the list is
    // empty only for CUSTOM_DATE with a missing bound, which turns the trend off.
    val rangeStarts = LongArray(ranges.size) { ranges[it].first }
    val rangeEnds = LongArray(ranges.size) { ranges[it].second }
    val hasTrend = rangeStarts.isNotEmpty()
    val trendProfit = DoubleArray(ranges.size)

    // ── KPI accumulators ──
    var orderCount = 0
    var completedCount = 0
    var inProgressCount = 0
    var newCount = 0
    var revenue = 0.0           // collected revenue (paid)
    var cost = 0.0              // order cost, scaled by the collected share
    var profit = 0.0            // collected profit
    var labor = 0.0
    var materialSpend = 0.0
    var serviceAmount = 0.0
    var billCount = 0

    // per-client aggregates (keyed by client id, phone or name)
    val clientOrders = HashMap<String, Int>()
    val clientProfit = HashMap<String, Double>()
    val clientName = HashMap<String, String>()
    val clientFirstOrder = HashMap<String, Long>()

    var materialsOrders = 0
    var warrantyOrders = 0
    var outstandingSum = 0.0
    var outstandingCount = 0
    var outstandingPartial = 0
    val allOrderPhones = HashSet<String>()

    // lifetime profit = collected profit of every order + every signed expense.
    var lifetimeOrderProfit = 0.0

    // earliest order ever per client (to split new vs returning inside period)
    for (order in orders) {
        val profitShare = order.collectedProfit()
        lifetimeOrderProfit += profitShare
        val ts = order.createdAt
        // Client key falls back from a non-blank clientId to a non-blank phone to the name, e.g. a
        // blank id with phone "123" is keyed by "123".
        val key = order.clientId?.takeIf { it.isNotBlank() } ?: order.cleanPhone.takeIf { it.isNotBlank() } ?: order.clientName
        if (order.cleanPhone.isNotBlank()) allOrderPhones.add(order.cleanPhone)

        val prevFirst = clientFirstOrder[key]
        // Tracked across all orders before the period filter, so a client whose earliest order
        // predates the period can later be counted as returning.
        if (prevFirst == null || ts < prevFirst) clientFirstOrder[key] = ts

        // Trend profit is added before the period check, so it covers every order falling in a
        // bucket, not just in-period ones.
        if (hasTrend) {
            val idx = bucketIndexFor(ts, rangeStarts, rangeEnds)
            if (idx >= 0) trendProfit[idx] += profitShare
        }

        // Everything below counts only orders inside the period.
        if (!inPeriod(ts)) continue

        orderCount++
        when (order.status) {
            OrderStatus.COMPLETED -> completedCount++
            OrderStatus.IN_PROGRESS -> inProgressCount++
            OrderStatus.NEW -> newCount++
        }

        val share = order.collectedShare()                       // collected share of the order amounts
        val paidShare = order.effectivePaid().toMajor()           // money actually collected from the order
        // Cost is scaled by the collected share, e.g. share 0.5 and a total cost of 200 give 100.
        val costShare = order.totalCost.toMajor() * share
        var matShare = 0.0
        var svcShare = 0.0
        var hasMaterial = false
        for (item in order.items) {
            if (item.itemType == ItemType.MATERIAL) {
                hasMaterial = true
                matShare += item.totalRevenue.toMajor() * share
            } else {
                svcShare += item.totalRevenue.toMajor() * share
            }
        }

        revenue += paidShare
        cost += costShare
        profit += profitShare
        labor += order.laborFee.toMajor() * share
        materialSpend += matShare
        serviceAmount += svcShare
        // billCount counts orders with any money collected and is the divisor for avgBill and
        // avgProfitPerOrder, so unpaid orders don't dilute either average.
        if (paidShare > 0.0) billCount++

        clientOrders[key] = (clientOrders[key] ?: 0) + 1
        clientProfit[key] = (clientProfit[key] ?: 0.0) + profitShare
        // Overwritten by each later in-period order with a non-blank name or phone, so the display
        // name comes from the last such order in list order.
        val name = order.clientName.ifBlank { order.cleanPhone }
        if (name.isNotBlank()) clientName[key] = name

        if (hasMaterial) materialsOrders++
        if (order.warranty.isNotBlank()) warrantyOrders++

        if (order.hasOpenBalance()) {
            // Each order with an open balance adds its due amount; PARTIAL orders are additionally
            // counted on their own.
            outstandingSum += order.balanceDue().toMajor()
            outstandingCount++
            if (order.paymentStatus() == PaymentStatus.PARTIAL) outstandingPartial++
        }
    }

    // Signed expenses: within the period they are deducted from (or, for income, added to)
    // profit and never count toward revenue/cost. All of them count toward the trend and
    // the lifetime profit.
    var expenseTotal = 0.0
    var lifetimeExpenseSigned = 0.0
    for (expense in expenses) {
        val signed = expense.signedAmount.toMajor()
        lifetimeExpenseSigned += signed

        val ts = expense.createdAt
        if (hasTrend) {
            val idx = bucketIndexFor(ts, rangeStarts, rangeEnds)
            if (idx >= 0) trendProfit[idx] += signed
        }
        // Subtracting the signed amount makes expenseTotal the net outflow, e.g. a signed -50
        // gives expenseTotal 50, which the next steps take off profit.
        if (inPeriod(ts)) expenseTotal -= signed
    }

    // the margin is taken from the order profit before expenses
    val orderProfit = profit
    profit -= expenseTotal

    // ── Clients (use clients present in this period) ──
    val uniqueClients = clientOrders.size
    var repeat = 0
    var newClients = 0
    var returningClients = 0
    // ALL and a CUSTOM_DATE without a start give 0, which the check below treats as "no cutoff",
    // so every client then counts as new.
    val periodStart = periodStartMs(period, start, now, todayStart)
    for ((key, n) in clientOrders) {
        if (n >= 2) repeat++
        val first = clientFirstOrder[key] ?: Long.MAX_VALUE
        // A client is returning only if their first order ever is strictly before the period
        // start, e.g. first order 10 days ago with WEEK counts as returning.
        if (periodStart > 0 && first < periodStart) returningClients++ else newClients++
    }
    // Null when no order fell in the period, making topKey empty and the top-client name, profit
    // and order count empty or zero.
    val top = clientProfit.entries.maxByOrNull { it.value }

    val topKey = top?.key ?: ""

    // ── Calls ──
    var missed = 0
    var incoming = 0
    var outgoing = 0
    var talkSeconds = 0
    val callPhones = HashSet<String>()
    for (call in callLogs) {
        // Missed calls add to the count but not to talk time; distinct non-blank phones are
        // collected for the match rate.
        if (!inPeriod(call.timestamp)) continue
        when (call.type) {
            CallType.MISSED -> missed++
            CallType.INCOMING -> { incoming++; talkSeconds += call.durationSeconds }
            CallType.OUTGOING -> { outgoing++; talkSeconds += call.durationSeconds }
        }
        if (call.cleanPhone.isNotBlank()) callPhones.add(call.cleanPhone)
    }
    // Matches against phones of all orders, not just in-period ones, e.g. 3 of 4 distinct callers
    // found gives 0.75.
    val knownCallers = callPhones.count { it in allOrderPhones }
    val knownShare = if (callPhones.isEmpty()) 0f else knownCallers.toFloat() / callPhones.size

    // avgMargin is a percentage of collected revenue and falls to 0 when nothing was collected.
    return ComputedAnalyticsData(
        periodOrderCount = orderCount,
        completedOrdersCount = completedCount,
        inProgressOrdersCount = inProgressCount,
        newOrdersCount = newCount,
        missedCallsCount = missed,
        incomingCallsCount = incoming,
        outgoingCallsCount = outgoing,
        talkSeconds = talkSeconds,
        totalRevenue = revenue,
        totalCost = cost,
        netProfit = profit,
        laborRevenue = labor,
        materialsRevenue = materialSpend,
        servicesRevenue = serviceAmount,
        avgBill = if (billCount > 0) revenue / billCount else 0.0,
        avgMargin = if (revenue > 0) (orderProfit / revenue) * 100.0 else 0.0,
        avgProfitPerOrder = if (billCount > 0) profit / billCount else 0.0,
        uniqueClients = uniqueClients,
        newClients = newClients,
        returningClients = returningClients,
        repeatClients = repeat,
        avgOrdersPerClient = if (uniqueClients > 0) orderCount.toDouble() / uniqueClients else 0.0,
        topClientName = clientName[topKey].orEmpty(),
        topClientProfit = top?.value ?: 0.0,
        topClientOrders = clientOrders[topKey] ?: 0,
        ordersWithMaterials = materialsOrders,
        warrantyOrders = warrantyOrders,
        extraExpenses = expenseTotal,
        outstandingBalance = outstandingSum,
        outstandingOrderCount = outstandingCount,
        outstandingPartialCount = outstandingPartial,
        callMatchRate = knownShare,
        trend = ranges.mapIndexed { i, r -> TrendBucket(r.first, trendProfit[i]) },
        lifetimeProfit = lifetimeOrderProfit + lifetimeExpenseSigned,
    )
}

/**
 * Lifetime cash profit: the collected profit of every order plus every signed expense.
 * Independent of the period filter.
 */
fun computeLifetimeProfit(orders: List<Order>, expenses: List<Expense>): Double {
    // Same sum as lifetimeProfit in computeAnalytics, available without computing the other
    // metrics.
    val recognized = orders.sumOf { it.collectedProfit() }
    val extras = expenses.sumOf { it.signedAmount.toMajor() }
    return recognized + extras
}

/**
 * Lower bound per period, matching the predicate's: WEEK and MONTH are rolling 7 or 30 days back
 * from now, not calendar weeks or months.
 */
private fun periodStartMs(period: AnalyticsPeriod, start: Long?, now: Long, todayStart: Long): Long =
    when (period) {
        AnalyticsPeriod.ALL -> 0L
        AnalyticsPeriod.TODAY -> todayStart
        AnalyticsPeriod.WEEK -> now - 7L * TimeMillis.DAY
        AnalyticsPeriod.MONTH -> now - 30L * TimeMillis.DAY
        AnalyticsPeriod.CUSTOM_DATE -> start ?: 0L
    }

/**
 * Builds a fresh predicate on each call, so testing many timestamps this way repeats the setup
 * that computeAnalytics does once.
 */
internal fun timestampInPeriod(
    timestamp: Long,
    period: AnalyticsPeriod,
    start: Long?,
    end: Long?,
    now: Long = Calendars.nowMillis(),
    todayStart: Long = Calendars.startOfDay(now),
): Boolean = periodPredicate(period, start, end, now, todayStart)(timestamp)

/**
 * Returns a closure with its bounds fixed at creation time; WEEK and MONTH compute their start
 * once rather than per timestamp.
 */
private fun periodPredicate(period: AnalyticsPeriod, start: Long?, end: Long?, now: Long, todayStart: Long): (Long) -> Boolean =
    when (period) {
        AnalyticsPeriod.ALL -> { _ -> true }
        AnalyticsPeriod.TODAY -> { t -> t >= todayStart }
        AnalyticsPeriod.WEEK -> { val s = now - 7L * TimeMillis.DAY; { t -> t >= s } }
        AnalyticsPeriod.MONTH -> { val s = now - 30L * TimeMillis.DAY; { t -> t >= s } }
        AnalyticsPeriod.CUSTOM_DATE -> {
            // A missing bound disables filtering; otherwise end is widened to its day's last
            // millisecond, e.g. start and end both the start of one day cover that whole day.
            if (start == null || end == null) ({ _ -> true })
            else { val s = start; val e = end + TimeMillis.DAY - 1; { t: Long -> t in s..e } }
        }
    }

/**
 * Ranges are ascending, end-exclusive and non-overlapping, which bucketIndexFor's binary search
 * relies on; a timestamp outside all of them is dropped from the trend.
 */
private fun trendRanges(period: AnalyticsPeriod, start: Long?, end: Long?, now: Long, todayStart: Long): List<Pair<Long, Long>> {
    val day = TimeMillis.DAY
    return when (period) {
        // The last 12 months, one bucket each.
        AnalyticsPeriod.ALL -> {
            // Twelve calendar months ending with the current one; ALL's trend therefore ignores
            // older orders even though its KPIs include them.
            val curMonth = Calendars.startOfMonth(now)
            (11 downTo 0).map { back ->
                val s = Calendars.plusMonths(curMonth, -back)
                val e = Calendars.plusMonths(s, 1)
                s to e
            }
        }
        // Two-hour buckets covering today.
        AnalyticsPeriod.TODAY -> {
            val slot = 7_200_000L                                     // 2 hours
            (0 until 12).map { i -> (todayStart + i * slot).let { s -> s to s + slot } }
        }
        AnalyticsPeriod.WEEK -> (6 downTo 0).map { back ->
            val d = Calendars.startOfDay(now - back * day); d to d + day
        }
        AnalyticsPeriod.MONTH -> (29 downTo 0).map { back ->
            val d = Calendars.startOfDay(now - back * day); d to d + day
        }
        AnalyticsPeriod.CUSTOM_DATE -> {
            if (start == null || end == null) emptyList() else {
                // span covers the end day inclusively and is at least one day, e.g. start at day 0
                // and end at day 6 give 7 days and a step of 12 hours.
                val span = (end + day - start).coerceAtLeast(day)
                val step = span / 14
                (0 until 14).map { i ->
                    val s = start + i * step
                    // The last bucket ends at end plus one day so the remainder lost by integer
                    // division in span / 14 still falls into a bucket.
                    val e = if (i == 13) (end + day) else s + step
                    s to e
                }
            }
        }
    }
}

/**
 * Binary search over the sorted ranges, returning the index whose [start, end) contains the
 * timestamp or -1 when none does.
 */
private fun bucketIndexFor(timestamp: Long, starts: LongArray, ends: LongArray): Int {
    var lo = 0
    var hi = starts.lastIndex
    while (lo <= hi) {
        // ushr keeps the midpoint non-negative even if the sum overflows Int.
        val mid = (lo + hi) ushr 1
        when {
            timestamp < starts[mid] -> hi = mid - 1
            timestamp >= ends[mid] -> lo = mid + 1
            else -> return mid
        }
    }
    // Reached when the timestamp lies before the first range, after the last, or in a gap between
    // ranges.
    return -1
}
