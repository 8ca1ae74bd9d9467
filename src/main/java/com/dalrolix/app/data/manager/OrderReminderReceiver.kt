/*
 * Handles each reminder alarm broadcast. It counts open orders and posts one reminder if there are
 * any, then reschedules the daily alarms, because each alarm fires only once. goAsync keeps the
 * broadcast alive while this work runs, and finish is called in finally.
 */
package com.dalrolix.app.data.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.dalrolix.app.data.repository.AppRepository
import com.dalrolix.app.platform.AndroidApp
import com.dalrolix.app.ui.theme.tr

class OrderReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val pendingResult = goAsync()
        try {
            // Runs before preferences and the repository are read.
            AndroidApp.bind(context)
            val lang = AppPreferences.loadLanguage()

            // A null count is treated as zero, so no reminder is posted.
            val activeCount = AppRepository.instance
                .snapshotOpenOrderCount() ?: 0

            if (activeCount > 0) {
                // The fixed id makes each new reminder replace the previous one, so at most one is
                // visible.
                val notificationId = 2001

                NotificationReminderManager.sendOrderNotification(
                    context = context,
                    notificationId = notificationId,
                    title = tr(
                        "Напоминание",
                        "Reminder",
                        lang,
                        "提醒"
                    ),
                    content = tr(
                        "Незакрытых заказов: $activeCount",
                        "Open orders: $activeCount",
                        lang,
                        "未完成订单：$activeCount"
                    )
                )
            }

            // This runs whether or not a notification was posted, so the alarm chain continues.
            NotificationReminderManager.scheduleDailyAlarms(context)
        } finally {
            pendingResult.finish()
        }
    }
}
