/*
 * Forwards notification setup and the all-achievements message to NotificationReminderManager,
 * passing the application context from AndroidApp.
 */
package com.dalrolix.app.platform

import com.dalrolix.app.data.manager.NotificationReminderManager

/**
 * Единый фасад над сервисом локальных push-напоминаний.
 */
object AppNotifications {
    fun init() = NotificationReminderManager.init(AndroidApp.context)
    /**
     * Returns the manager's Boolean result unchanged.
     */
    fun sendAllAchievementsComplete(): Boolean =
        NotificationReminderManager.sendAllAchievementsComplete(AndroidApp.context)
}
