/*
 * Turns order, client and visit-streak counts into progress for each AchievementId, and supplies
 * each id's icon and localized title for display. computeAchievements builds the nine states:
 * either all complete when the granted flag is set, or each capped at its target.
 * checkAndNotifyAllAchievements reads the streak, the granted flag and the client baseline from
 * AppPreferences and passes them to it. It also keeps a persisted notified flag in step, so the
 * all-complete notification goes out once per completion.
 */
package com.dalrolix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.model.VisitStreak
import com.dalrolix.app.generated.resources.Res
import com.dalrolix.app.generated.resources.achievement_clients_25
import com.dalrolix.app.generated.resources.achievement_clients_5
import com.dalrolix.app.generated.resources.achievement_clients_50
import com.dalrolix.app.generated.resources.achievement_first
import com.dalrolix.app.generated.resources.achievement_orders_10
import com.dalrolix.app.generated.resources.achievement_orders_100
import com.dalrolix.app.generated.resources.achievement_orders_50
import com.dalrolix.app.generated.resources.achievement_streak_30
import com.dalrolix.app.generated.resources.achievement_streak_7
import com.dalrolix.app.platform.AppNotifications
import com.dalrolix.app.ui.theme.tr
import org.jetbrains.compose.resources.painterResource

/**
 * Достижения пользователя.
 * Все 9 достижений считаются от текущего числа заказов/клиентов/серии дней.
 */

@Composable
fun AchievementId.painter(): Painter = painterResource(when (this) {
    AchievementId.FIRST_ORDER   -> Res.drawable.achievement_first
    AchievementId.ORDERS_10     -> Res.drawable.achievement_orders_10
    AchievementId.ORDERS_50     -> Res.drawable.achievement_orders_50
    AchievementId.ORDERS_100    -> Res.drawable.achievement_orders_100
    AchievementId.CLIENTS_5     -> Res.drawable.achievement_clients_5
    AchievementId.CLIENTS_25    -> Res.drawable.achievement_clients_25
    AchievementId.CLIENTS_50    -> Res.drawable.achievement_clients_50
    AchievementId.STREAK_7      -> Res.drawable.achievement_streak_7
    AchievementId.STREAK_30     -> Res.drawable.achievement_streak_30
})

@Composable
fun AchievementId.title(): String = when (this) {
    // Each title passes `tr` its Russian, English and Chinese text, in that order.
    AchievementId.FIRST_ORDER -> tr("Первый заказ", "First order", "首单")
    AchievementId.ORDERS_10   -> tr("10 заказов", "10 orders", "10单")
    AchievementId.ORDERS_50   -> tr("50 заказов", "50 orders", "50单")
    AchievementId.ORDERS_100  -> tr("100 заказов", "100 orders", "100单")
    AchievementId.CLIENTS_5   -> tr("5 клиентов", "5 clients", "5位客户")
    AchievementId.CLIENTS_25  -> tr("25 клиентов", "25 clients", "25位客户")
    AchievementId.CLIENTS_50  -> tr("50 клиентов", "50 clients", "50位客户")
    AchievementId.STREAK_7    -> tr("7 дней подряд", "7-day streak", "连续7天")
    AchievementId.STREAK_30   -> tr("30 дней подряд", "30-day streak", "连续30天")
}

/** Вычисляет достижения по статистике и серии визитов.
 *
 *  [clientBaseline] — число клиентов, от которого отсчитываются достижения за клиентов.
 *  Достижения за число клиентов считаются по приращению от этой базы.
 *  Игнорируется, когда [granted] = true. */
fun computeAchievements(
    orderCount: Int,
    clientCount: Int,
    visitStreak: VisitStreak,
    granted: Boolean = false,
    clientBaseline: Int = 0,
): List<AchievementState> {
    // Every state here has current equal to target, so each one reports unlocked and progress 1f
    // whatever counts were passed in.
    if (granted) {
        // Все достижения считаются выполненными
        return listOf(
            AchievementState(AchievementId.FIRST_ORDER, 1, 1),
            AchievementState(AchievementId.ORDERS_10, 10, 10),
            AchievementState(AchievementId.ORDERS_50, 50, 50),
            AchievementState(AchievementId.ORDERS_100, 100, 100),
            AchievementState(AchievementId.CLIENTS_5, 5, 5),
            AchievementState(AchievementId.CLIENTS_25, 25, 25),
            AchievementState(AchievementId.CLIENTS_50, 50, 50),
            AchievementState(AchievementId.STREAK_7, 7, 7),
            AchievementState(AchievementId.STREAK_30, 30, 30),
        )
    }
    // Only clients gained since the baseline count. For example, 30 clients with a baseline of 27
    // gives 3, so CLIENTS_5 shows 3/5. A baseline above the count gives 0 instead of a negative
    // value.
    val effectiveClients = (clientCount - clientBaseline).coerceAtLeast(0)
    // Для серии: если best >= цели, достижение выполнено навсегда даже после разрыва серии.
    // Иначе предел прогресса = текущая серия (но не больше цели).
    val streak7  = if (visitStreak.best >= 7)  7  else visitStreak.current.coerceAtMost(7)
    // With best 12 and current 4, streak7 stays at 7 while streak30 is 4, which shows as 4/30.
    val streak30 = if (visitStreak.best >= 30) 30 else visitStreak.current.coerceAtMost(30)
    // Current values are capped at their targets, so progress from this path never exceeds 1f. A
    // negative orderCount passes through below zero, and `progress` then clamps it to 0f.
    return listOf(
        AchievementState(AchievementId.FIRST_ORDER, orderCount.coerceAtMost(1), 1),
        AchievementState(AchievementId.ORDERS_10,   orderCount.coerceAtMost(10), 10),
        AchievementState(AchievementId.ORDERS_50,   orderCount.coerceAtMost(50), 50),
        AchievementState(AchievementId.ORDERS_100,  orderCount.coerceAtMost(100), 100),
        AchievementState(AchievementId.CLIENTS_5,   effectiveClients.coerceAtMost(5),  5),
        AchievementState(AchievementId.CLIENTS_25,  effectiveClients.coerceAtMost(25), 25),
        AchievementState(AchievementId.CLIENTS_50,  effectiveClients.coerceAtMost(50), 50),
        AchievementState(AchievementId.STREAK_7,  streak7, 7),
        AchievementState(AchievementId.STREAK_30, streak30, 30),
    )
}

/** Проверяет все достижения и шлёт уведомление "Всё выполнено", если ещё не отправляли. */
fun checkAndNotifyAllAchievements(orderCount: Int, clientCount: Int) {
    val states = computeAchievements(
        orderCount,
        clientCount,
        AppPreferences.loadVisitStreak(),
        AppPreferences.areAchievementsGranted(),
        AppPreferences.loadAchievementClientBaseline(),
    )
    // The isNotEmpty check matters because all() returns true for an empty list.
    // computeAchievements returns nine states on both of its branches.
    val allUnlocked = states.isNotEmpty() && states.all { it.unlocked }
    if (!allUnlocked) {
        // Сброс флага, чтобы при повторном выполнении уведомление пришло снова.
        if (AppPreferences.isAllAchievementsNotified()) {
            AppPreferences.setAllAchievementsNotified(false)
        }
        return
    }
    // The notification was already sent for this completion, so nothing is sent again until some
    // achievement drops back below its target.
    if (AppPreferences.isAllAchievementsNotified()) return
    // The flag is set only when sendAllAchievementsComplete returns true. A false result leaves
    // the flag unset, so the next call tries again.
    if (AppNotifications.sendAllAchievementsComplete()) {
        AppPreferences.setAllAchievementsNotified(true)
    }
}
