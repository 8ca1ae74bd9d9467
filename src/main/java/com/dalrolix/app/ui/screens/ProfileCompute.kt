package com.dalrolix.app.ui.screens

/** Пара (lifetimeProfit, ComputedAnalyticsData) для экрана «Профиль». */
internal data class ProfileCompute(
    val lifetimeProfit: Double = 0.0,
    val data: ComputedAnalyticsData = ComputedAnalyticsData()
)
