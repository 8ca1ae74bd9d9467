/*
 * Draws the profile dashboard cards from values that are already computed, such as lifetime
 * totals, ComputedAnalyticsData and trend buckets, and only formats them. Every public card wraps
 * its rows in DashboardCard and mostly uses MetricRow for label/value lines. profitColor picks
 * coral or emerald by sign for profit figures. Boolean parameters decide which optional rows
 * appear, and no card holds state of its own.
 */
package com.dalrolix.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrolix.app.data.model.UserProfile
import com.dalrolix.app.generated.resources.Res
import com.dalrolix.app.generated.resources.achievement_verified
import com.dalrolix.app.platform.AppDateFormat
import com.dalrolix.app.ui.profile.ProfileAvatar
import com.dalrolix.app.ui.theme.AccentAmber
import com.dalrolix.app.ui.theme.AccentBlue
import com.dalrolix.app.ui.theme.AccentCoral
import com.dalrolix.app.ui.theme.AccentEmerald
import com.dalrolix.app.ui.theme.AccentViolet
import com.dalrolix.app.ui.theme.AppTitleFontFamily
import com.dalrolix.app.ui.theme.IncomingCallColor
import com.dalrolix.app.ui.theme.LocalAppLanguage
import com.dalrolix.app.ui.theme.MissedCallColor
import com.dalrolix.app.ui.theme.OutgoingCallColor
import com.dalrolix.app.ui.theme.appCardShape
import com.dalrolix.app.ui.theme.formatMoney
import com.dalrolix.app.ui.theme.tr
import org.jetbrains.compose.resources.painterResource
import kotlin.math.abs
import kotlin.math.roundToInt

/** Card frame of the profile dashboard: a surface with an optional title over its rows. */
@Composable
private fun DashboardCard(
    title: String?,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes before fillMaxWidth, so a caller that passes fillMaxHeight, as
    // the Orders and Calls cards do, gets both.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = appCardShape,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With a null title the column starts directly with the content, as in the hero card.
            if (title != null) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The content runs in this ColumnScope, so its children also get the 8dp spacing.
            content()
        }
    }
}

/** One label/value line of a card. */
@Composable
private fun MetricRow(label: String, value: String, valueColor: Color = MaterialTheme.colorScheme.onBackground) {
    // The label has weight 1f, so the value is measured first at its natural width and pushed to
    // the right edge, and the label gets whatever width is left.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        Text(text = value, color = valueColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Only a strictly negative value is coral. Zero counts as profit and is shown in emerald.
 */
private fun profitColor(value: Double): Color = if (value < 0) AccentCoral else AccentEmerald

/**
 * Shows avatar, name, bio and the achievement grid. An empty achievements list leaves the badge
 * hidden and draws no grid rows.
 */
@Composable
fun ProfileHeroCard(
    profile: UserProfile,
    achievements: List<AchievementState>,
    onVerifiedBadgeClick: () -> Unit,
) {
    // The badge is earned once every achievement is unlocked.
    val verified = achievements.isNotEmpty() && achievements.all { it.unlocked }
    DashboardCard(title = null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProfileAvatar(avatarIndex = profile.avatarIndex, size = 64.dp)
            Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A name that is empty or only whitespace shows the "no name" placeholder
                    // instead.
                    Text(
                        text = profile.name.ifBlank { tr("Без имени", "No name", "未命名") },
                        color = MaterialTheme.colorScheme.onBackground,
                        fontFamily = AppTitleFontFamily,
                        fontSize = 18.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The badge is the only tappable element in this card.
                    if (verified) {
                        Image(
                            painter = painterResource(Res.drawable.achievement_verified),
                            contentDescription = tr("Подтверждён", "Verified", "已认证"),
                            modifier = Modifier
                                .padding(start = 6.dp)
                                .size(22.dp)
                                .clickable(onClick = onVerifiedBadgeClick),
                        )
                    }
                }
                // A blank bio takes no line at all.
                if (profile.bio.isNotBlank()) {
                    Text(
                        text = profile.bio,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
            }
        }
        // Achievements are laid out three per row. Every item has weight 1f, so a shorter last row
        // stretches its items: with 7 achievements the rows hold 3, 3 and 1, and the last one
        // spans the full width.
        achievements.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { state ->
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Locked achievements are drawn at 35% opacity, while their progress bar
                        // still shows how far along they are.
                        Image(
                            painter = state.id.painter(),
                            contentDescription = null,
                            modifier = Modifier.size(40.dp).alpha(if (state.unlocked) 1f else 0.35f),
                        )
                        Text(
                            text = state.id.title(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                        LinearProgressIndicator(
                            progress = { state.progress },
                            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                            color = AccentAmber,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun LifetimeSummaryCard(
    totalClients: Int,
    totalOrders: Int,
    totalCompletedOrders: Int,
    lifetimeProfit: Double,
) {
    // Lifetime counts are shown as plain integers, and only the profit line is coloured.
    DashboardCard(title = tr("За всё время", "Lifetime", "累计")) {
        MetricRow(tr("Клиентов", "Clients", "客户"), totalClients.toString())
        MetricRow(tr("Заказов", "Orders", "订单"), totalOrders.toString())
        MetricRow(tr("Завершено", "Completed", "已完成"), totalCompletedOrders.toString())
        MetricRow(tr("Прибыль", "Profit", "利润"), formatMoney(lifetimeProfit), profitColor(lifetimeProfit))
    }
}

@Composable
fun FinanceOverviewCard(
    data: ComputedAnalyticsData,
    useMaterialsInFinance: Boolean,
    useWarrantyInFinance: Boolean,
) {
    // Cost and the materials order count appear only with the materials flag, and the warranty
    // count only with the warranty flag.
    DashboardCard(title = tr("Финансы", "Finance", "财务")) {
        MetricRow(tr("Выручка", "Revenue", "收入"), formatMoney(data.totalRevenue))
        if (useMaterialsInFinance) {
            MetricRow(tr("Себестоимость", "Cost", "成本"), formatMoney(data.totalCost))
        }
        // extraExpenses is negated for display, so a stored 500 shows as formatMoney(-500).
        MetricRow(tr("Расходы и приходы", "Cash movements", "收支"), formatMoney(-data.extraExpenses))
        MetricRow(tr("Прибыль", "Profit", "利润"), formatMoney(data.netProfit), profitColor(data.netProfit))
        // avgMargin is shown as a percent as it stands, with no multiplication by 100: 23.5 rounds
        // to 24%.
        MetricRow(tr("Маржа", "Margin", "利润率"), "${data.avgMargin.roundToInt()}%")
        MetricRow(tr("Средний чек", "Average bill", "平均客单"), formatMoney(data.avgBill))
        MetricRow(tr("Прибыль на заказ", "Profit per order", "每单利润"), formatMoney(data.avgProfitPerOrder))
        if (useMaterialsInFinance) {
            MetricRow(tr("Заказов с материалами", "Orders with materials", "含材料订单"), data.ordersWithMaterials.toString())
        }
        if (useWarrantyInFinance) {
            MetricRow(tr("Заказов с гарантией", "Orders with warranty", "保修订单"), data.warrantyOrders.toString())
        }
    }
}

@Composable
fun DebtsOverviewCard(data: ComputedAnalyticsData) {
    DashboardCard(title = tr("Долги клиентов", "Client debts", "客户欠款")) {
        // Only a positive outstanding balance turns amber. Zero or below uses the normal text
        // colour.
        MetricRow(
            tr("Ожидается", "Outstanding", "待收"),
            formatMoney(data.outstandingBalance),
            if (data.outstandingBalance > 0) AccentAmber else MaterialTheme.colorScheme.onBackground,
        )
        MetricRow(tr("Заказов с долгом", "Orders with debt", "欠款订单"), data.outstandingOrderCount.toString())
        MetricRow(tr("Из них частично оплачено", "Partially paid", "部分付款"), data.outstandingPartialCount.toString())
    }
}

@Composable
fun ProfitTrendCard(
    trend: List<TrendBucket>,
    period: AnalyticsPeriod,
) {
    // The language is read here only for date formatting. The labels go through tr.
    val language = LocalAppLanguage.current
    DashboardCard(title = tr("Динамика прибыли", "Profit trend", "利润趋势")) {
        // Returning here matters: the code below calls first() and last(), which throw on an empty
        // list. It also skips the bars and the total.
        if (trend.isEmpty()) {
            Text(
                text = tr("Выберите даты", "Pick the dates", "请选择日期"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            return@DashboardCard
        }
        // The bars scale to the largest absolute profit. When every bucket is zero, 1.0 prevents
        // dividing by zero. For profits 200, -50 and 0, maxAbs is 200.
        val maxAbs = trend.maxOf { abs(it.profit) }.takeIf { it > 0 } ?: 1.0
        Row(
            modifier = Modifier.fillMaxWidth().height(96.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Heights are shares of maxAbs: 200, -50 and 0 give 1.0, 0.25 and the 0.02 minimum, so
            // an empty bucket still shows a sliver. Losses rise upward like profits and differ
            // only in colour.
            trend.forEach { bucket ->
                val share = (abs(bucket.profit) / maxAbs).toFloat()
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(share.coerceAtLeast(0.02f))
                        .background(profitColor(bucket.profit), RoundedCornerShape(3.dp)),
                )
            }
        }
        // Bucket labels: hours for today, months for all time, days otherwise.
        val pattern = when (period) {
            AnalyticsPeriod.TODAY -> "HH:mm"
            AnalyticsPeriod.ALL -> "MM.yy"
            else -> "dd.MM"
        }
        // Only the first and last bucket starts are labelled, at the two ends. A single bucket
        // shows the same date on both sides.
        Row(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = AppDateFormat.format(pattern, trend.first().startMs, language),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
            Text(
                text = AppDateFormat.format(pattern, trend.last().startMs, language),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
        // The total sums all bucket profits and is not coloured by sign.
        MetricRow(tr("Итого", "Total", "合计"), formatMoney(trend.sumOf { it.profit }))
    }
}

@Composable
fun OrdersActivityCard(
    data: ComputedAnalyticsData,
    modifier: Modifier = Modifier,
) {
    // fillMaxHeight stretches the card to whatever height its parent allows. The Calls cards use
    // the same modifier.
    DashboardCard(title = tr("Заказы", "Orders", "订单"), modifier = modifier.fillMaxHeight()) {
        MetricRow(tr("Всего", "Total", "总计"), data.periodOrderCount.toString())
        // Each status count takes its own accent colour.
        MetricRow(tr("Новые", "New", "新"), data.newOrdersCount.toString(), AccentBlue)
        MetricRow(tr("В работе", "In progress", "进行中"), data.inProgressOrdersCount.toString(), AccentAmber)
        MetricRow(tr("Готово", "Done", "完成"), data.completedOrdersCount.toString(), AccentEmerald)
    }
}

@Composable
fun CallsActivityCard(
    data: ComputedAnalyticsData,
    modifier: Modifier = Modifier,
) {
    DashboardCard(title = tr("Звонки", "Calls", "通话"), modifier = modifier.fillMaxHeight()) {
        MetricRow(tr("Входящие", "Incoming", "来电"), data.incomingCallsCount.toString(), IncomingCallColor)
        MetricRow(tr("Исходящие", "Outgoing", "去电"), data.outgoingCallsCount.toString(), OutgoingCallColor)
        MetricRow(tr("Пропущенные", "Missed", "未接"), data.missedCallsCount.toString(), MissedCallColor)
        // Talk time is shown in minutes, from talkSeconds divided by 60.
        MetricRow(tr("Разговоры", "Talk time", "通话时长"), "${data.talkSeconds / 60} ${tr("мин", "min", "分钟")}")
    }
}

@Composable
fun CallsUnavailableCard(modifier: Modifier = Modifier) {
    // Used in place of the Calls card, with the same title and height behaviour, when the call log
    // can't be read.
    DashboardCard(title = tr("Звонки", "Calls", "通话"), modifier = modifier.fillMaxHeight()) {
        Text(
            text = tr(
                "Журнал звонков недоступен на этом устройстве",
                "The call log isn't available on this device",
                "此设备无法读取通话记录",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
}

@Composable
fun IncomeBreakdownCard(
    data: ComputedAnalyticsData,
    useLabor: Boolean,
    useMaterialsInFinance: Boolean,
) {
    // The parts are ordered labor, services, materials. Labor and materials are added only when
    // their flags are on, while services is always present.
    val parts = buildList {
        if (useLabor) add(Triple(tr("Работа", "Labor", "工费"), data.laborRevenue, AccentViolet))
        add(Triple(tr("Услуги", "Services", "服务"), data.servicesRevenue, AccentBlue))
        if (useMaterialsInFinance) add(Triple(tr("Материалы", "Materials", "材料"), data.materialsRevenue, AccentAmber))
    }
    // The total covers only the parts that are shown, so turning one off raises the others'
    // shares. Labor 300, services 500 and materials 200 give 30/50/20%. Without materials the
    // total is 800, giving 38% and 63%.
    val total = parts.sumOf { it.second }
    DashboardCard(title = tr("Структура дохода", "Income mix", "收入构成")) {
        parts.forEach { (label, value, color) ->
            val share = if (total > 0) (value / total).toFloat() else 0f
            MetricRow(label, "${formatMoney(value)} · ${(share * 100).roundToInt()}%", color)
            LinearProgressIndicator(progress = { share }, modifier = Modifier.fillMaxWidth(), color = color)
        }
    }
}

@Composable
fun ClientInsightsCard(
    data: ComputedAnalyticsData,
    period: AnalyticsPeriod,
    showContactMetrics: Boolean,
) {
    DashboardCard(title = tr("Клиенты", "Clients", "客户")) {
        // The client counts are shown exactly as computed.
        MetricRow(tr("Клиентов с заказами", "Clients with orders", "下单客户"), data.uniqueClients.toString())
        MetricRow(tr("Новые", "New", "新客户"), data.newClients.toString())
        // Over all time every client counts as new, so the returning split says nothing there.
        if (period != AnalyticsPeriod.ALL) {
            MetricRow(tr("Вернувшиеся", "Returning", "回头客"), data.returningClients.toString())
        }
        MetricRow(tr("Повторные", "Repeat", "复购客户"), data.repeatClients.toString())
        // Rounded to one decimal: 2.46 becomes 24.6, then 25, then 2.5.
        MetricRow(
            tr("Заказов на клиента", "Orders per client", "人均订单"),
            ((data.avgOrdersPerClient * 10).roundToInt() / 10.0).toString(),
        )
        // The top client line appears only when a name is present, and shows name, profit and
        // order count.
        if (data.topClientName.isNotBlank()) {
            MetricRow(
                tr("Лучший клиент", "Top client", "最佳客户"),
                "${data.topClientName} · ${formatMoney(data.topClientProfit)} · ${data.topClientOrders}",
                AccentEmerald,
            )
        }
        // callMatchRate is a fraction shown as a whole percent: 0.456 becomes 46%.
        if (showContactMetrics) {
            MetricRow(
                tr("Звонки от клиентов", "Calls from clients", "客户来电"),
                "${(data.callMatchRate * 100).roundToInt()}%",
            )
        }
    }
}
