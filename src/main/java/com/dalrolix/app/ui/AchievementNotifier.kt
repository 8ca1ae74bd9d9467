/*
 * Acts as a flow collector that takes each emitted pair of order and client counts and runs the
 * achievement check on it.
 */
package com.dalrolix.app.ui

import com.dalrolix.app.ui.screens.checkAndNotifyAllAchievements

import kotlinx.coroutines.flow.FlowCollector

/**
 * Проверяет достижения по количеству заказов и клиентов.
 */
internal object AchievementNotifier : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (ordersCount, clientsCount) = value
        checkAndNotifyAllAchievements(ordersCount, clientsCount)
    }
}
