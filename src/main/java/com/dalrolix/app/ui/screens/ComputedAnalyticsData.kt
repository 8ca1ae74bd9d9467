package com.dalrolix.app.ui.screens

/**
 * Полный дашборд аналитики за период.
 */
data class ComputedAnalyticsData(
    // Базовые
    val periodOrderCount: Int      = 0,
    val completedOrdersCount: Int  = 0,
    val inProgressOrdersCount: Int = 0,
    val newOrdersCount: Int        = 0,
    val missedCallsCount: Int      = 0,
    val incomingCallsCount: Int    = 0,
    val outgoingCallsCount: Int    = 0,
    val talkSeconds: Int           = 0,
    // Выручка / прибыль
    val totalRevenue: Double       = 0.0,
    val totalCost: Double          = 0.0,
    val netProfit: Double          = 0.0,
    val laborRevenue: Double       = 0.0,
    val materialsRevenue: Double   = 0.0,
    val servicesRevenue: Double    = 0.0,
    // Средние показатели
    val avgBill: Double            = 0.0,
    val avgMargin: Double          = 0.0,
    val avgProfitPerOrder: Double  = 0.0,
    // Клиенты
    val uniqueClients: Int         = 0,
    val newClients: Int            = 0,
    val returningClients: Int      = 0,
    val repeatClients: Int         = 0,
    val avgOrdersPerClient: Double = 0.0,
    val topClientName: String      = "",
    val topClientProfit: Double    = 0.0,
    val topClientOrders: Int       = 0,
    // Мастер-специфика
    val ordersWithMaterials: Int   = 0,
    val warrantyOrders: Int        = 0,
    val extraExpenses: Double      = 0.0,
    // Дебиторка
    val outstandingBalance: Double = 0.0,
    val outstandingOrderCount: Int = 0,
    val outstandingPartialCount: Int = 0,
    // Звонки
    val callMatchRate: Float       = 0f,
    // Тренд
    val trend: List<TrendBucket>   = emptyList(),
    // Прибыль за всё время
    val lifetimeProfit: Double     = 0.0,
)
