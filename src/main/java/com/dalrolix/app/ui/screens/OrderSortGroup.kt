/*
 * Splits the order sort modes into three titled groups, status, date and money, each keeping its
 * modes in a fixed list order, so a picker can show a group title and then its modes.
 */
package com.dalrolix.app.ui.screens

import androidx.compose.runtime.Composable
import com.dalrolix.app.data.model.OrderSortMode
import com.dalrolix.app.ui.theme.tr

internal enum class OrderSortGroup(val modes: List<OrderSortMode>) {
    STATUS(listOf(
        OrderSortMode.STATUS_ACTIVE_FIRST,
        OrderSortMode.STATUS_NEW_FIRST,
        OrderSortMode.STATUS_DONE_FIRST
    )),
    DATE(listOf(
        OrderSortMode.VISIT_SOONEST,
        OrderSortMode.NEWEST,
        OrderSortMode.OLDEST,
        OrderSortMode.UNSCHEDULED_FIRST
    )),
    MONEY(listOf(
        OrderSortMode.AMOUNT_HIGH,
        OrderSortMode.AMOUNT_LOW,
        OrderSortMode.PROFIT_HIGH,
        OrderSortMode.PROFIT_LOW,
        OrderSortMode.UNPAID_FIRST
    ));

    /**
     * Marked composable, so it can run only during composition; the when must stay exhaustive, so
     * each new group needs a title here.
     */
    @Composable
    fun localizedTitle(): String = when (this) {
        STATUS -> tr("Статус", "Status", "状态")
        DATE -> tr("Дата", "Date", "日期")
        MONEY -> tr("Сумма и прибыль", "Amount and profit", "金额与利润")
    }
}
