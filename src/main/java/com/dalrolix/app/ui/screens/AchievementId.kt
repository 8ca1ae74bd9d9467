package com.dalrolix.app.ui.screens

/** Список всех достижений в приложении. */
enum class AchievementId {
    /**
     * Adding a constant also needs a matching entry in both computeAchievements lists.
     */
    FIRST_ORDER, ORDERS_10, ORDERS_50, ORDERS_100,
    CLIENTS_5, CLIENTS_25, CLIENTS_50,
    STREAK_7, STREAK_30,
}
