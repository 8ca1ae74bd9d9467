package com.dalrolix.app.data.model

/** Блоки экрана «Профиль». */
data class ProfileLayoutSettings(
    val lifetimeSummary: Boolean = true,
    val periodFilter: Boolean = true,
    val finance: Boolean = true,
    val trend: Boolean = true,
    val activity: Boolean = true,
    val incomeMix: Boolean = true,
    val clientInsights: Boolean = true,
    val cashMovement: Boolean = true,
    val debts: Boolean = true
)
