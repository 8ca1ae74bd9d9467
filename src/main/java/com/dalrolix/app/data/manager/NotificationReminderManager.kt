/*
 * Registers two high-importance notification channels, schedules three daily wake-up alarms that
 * broadcast to OrderReminderReceiver, and posts order-reminder and achievement notifications that
 * open MainActivity when tapped. init creates the channels before scheduling alarms. Each alarm is
 * one-shot: scheduleDailyAlarms picks the next future moment for each hour, and the receiver calls
 * it again after every firing so the next day is booked. Both public send methods check the
 * permission and enabled state first, then hand off to notify, which builds the notification and
 * checks once more before posting.
 */
package com.dalrolix.app.data.manager

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.dalrolix.app.MainActivity
import com.dalrolix.app.ui.theme.tr

import java.util.Calendar

/**
 * Holds no mutable state, so every method works from the Context it is given and can be called
 * from a receiver as well as from the app.
 */
object NotificationReminderManager {

    private const val CHANNEL_NAME = "Напоминания о заказах"
    const val CHANNEL_ID = "order_reminders_channel"

    /**
     * A fixed id means a repeat call replaces the shown congratulation rather than adding a second
     * one.
     */
    private const val ALL_ACHIEVEMENTS_NOTIFICATION_ID = 91001

    private const val ACHIEVEMENTS_CHANNEL_NAME = "Достижения"
    const val ACHIEVEMENTS_CHANNEL_ID = "achievements_channel"

    /**
     * Channels are created before alarms are set so that a reminder firing later on API 26+
     * already has its channel. Calling init again re-registers the same channel ids and replaces
     * the same alarms rather than duplicating them.
     */
    fun init(context: Context) {
        createNotificationChannel(context)
        scheduleDailyAlarms(context)
    }

    private fun createNotificationChannel(context: Context) {
        // Channels exist only from API 26. Below that, the channel id passed to the builder is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            fun makeChannel(
                id: String,
                name: String,
                descriptionText: String
            ): NotificationChannel = NotificationChannel(
                id,
                name,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = descriptionText
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            }

            // Each Triple is destructured into id, visible name and description, giving exactly
            // two channels.
            listOf(
                Triple(CHANNEL_ID, CHANNEL_NAME, "Ежедневные уведомления о незавершенных заказах"),
                Triple(
                    ACHIEVEMENTS_CHANNEL_ID,
                    ACHIEVEMENTS_CHANNEL_NAME,
                    "Поздравления за достижения"
                )
            ).forEach { (id, name, descriptionText) ->
                manager.createNotificationChannel(
                    makeChannel(id, name, descriptionText)
                )
            }
        }
    }

    /** Планирует напоминания на 9:00, 15:00 и 19:00 (ближайшее наступающее время). */
    fun scheduleDailyAlarms(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The index gives request codes 1000, 1001 and 1002. Intent extras do not count toward
        // PendingIntent identity, so without distinct codes all three hours would share one
        // PendingIntent, and each alarm would overwrite the previous one.
        listOf(9, 15, 19).forEachIndexed { index, hour ->
            val calendar = Calendar.getInstance().apply {
                timeInMillis = System.currentTimeMillis()
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                // A time equal to or before now moves to tomorrow. For example, at 16:30 the 9:00
                // and 15:00 alarms go to the next day, while 19:00 stays today.
                if (timeInMillis <= System.currentTimeMillis()) {
                    add(Calendar.DAY_OF_YEAR, 1)
                }
            }
            val intent = Intent(context, OrderReminderReceiver::class.java).apply {
                action = "com.dalrolix.app.ACTION_ORDER_REMINDER"
                putExtra("REMINDER_HOUR", hour)
            }
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
            // request code. FLAG_IMMUTABLE is required for PendingIntents on API 31+.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                1000 + index,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The exact alarm fires even in Doze. If exact alarms are not permitted, the inexact
            // set may be delivered later than the chosen hour.
            try {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    pendingIntent
                )
            } catch (_: SecurityException) {
                // Без разрешения на точные будильники — неточный будильник
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
            }
        }
    }

    /**
     * Returns silently without posting when notifications are blocked. The caller picks the id, so
     * reusing an id replaces the earlier notification.
     */
    fun sendOrderNotification(
        context: Context,
        notificationId: Int,
        title: String,
        content: String
    ) {
        if (!canPostNotifications(context)) return

        notify(
            context = context,
            channelId = CHANNEL_ID,
            notificationId = notificationId,
            title = title,
            content = content,
            smallIcon = android.R.drawable.ic_popup_reminder,
            category = NotificationCompat.CATEGORY_REMINDER,
            largeIcon = null
        )
    }

    /**
     * Returns false only when posting is not allowed. It returns true even if notify later
     * swallows a SecurityException.
     */
    fun sendAllAchievementsComplete(context: Context): Boolean {
        if (!canPostNotifications(context)) return false
        // The language is read at send time, so the text follows the current preference.
        val lang = AppPreferences.loadLanguage()
        notify(
            context = context,
            channelId = ACHIEVEMENTS_CHANNEL_ID,
            notificationId = ALL_ACHIEVEMENTS_NOTIFICATION_ID,
            title = tr(
                "Поздравляем!",
                "Congratulations!",
                lang,
                "恭喜！"
            ),
            content = tr(
                "Вы выполнили все достижения. Вам выдана галочка за выполнение достижений.",
                "You've completed every achievement. You've been awarded the checkmark for completing them.",
                lang,
                "你已完成全部成就，并获得完成成就的标记。"
            ),
            smallIcon = android.R.drawable.star_big_on,
            category = NotificationCompat.CATEGORY_STATUS,
            largeIcon = decodeAppDrawable(context, "achievement_verified")
        )
        return true
    }

    /**
     * Resolves the drawable by name at run time. An id of 0 means no such resource, which yields
     * null, and the notification is then shown without a large icon.
     */
    private fun decodeAppDrawable(context: Context, name: String): Bitmap? {
        val resId = context.resources.getIdentifier(
            name,
            "drawable",
            context.packageName
        )
        if (resId == 0) return null
        return BitmapFactory.decodeResource(context.resources, resId)
    }

    private fun notify(
        context: Context,
        channelId: String,
        notificationId: Int,
        title: String,
        content: String,
        smallIcon: Int,
        category: String,
        largeIcon: Bitmap?
    ) {
        // NEW_TASK lets the activity start from a non-activity context. CLEAR_TOP with SINGLE_TOP
        // reuses an existing MainActivity on top instead of stacking a new copy.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The notification id doubles as the request code, keeping one content PendingIntent per
        // notification id.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // PRIORITY_HIGH matters only below API 26; from then on the channel's importance governs.
        // Auto-cancel dismisses the notification when it is tapped.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(category)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon)
        }

        // The check is repeated right before posting, so notify enforces the permission rule
        // itself whatever the caller did.
        if (!canPostNotifications(context)) return

        // A SecurityException here drops the notification silently.
        try {
            val manager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(
                notificationId,
                builder.build()
            )
        } catch (_: SecurityException) {
        }
    }

    /**
     * On API 33+ the runtime POST_NOTIFICATIONS grant is required. On every version, the user's
     * app-level notification toggle must also be on.
     */
    private fun canPostNotifications(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission =
                ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.POST_NOTIFICATIONS
                )
            if (permission != PackageManager.PERMISSION_GRANTED) return false
        }

        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}
