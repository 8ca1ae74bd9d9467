/*
 * Checks the order reminder path. AppNotifications.init creates the reminder and achievement
 * channels and sets alarms for 9, 15 and 19 o'clock, each aimed at OrderReminderReceiver. fire
 * sends that receiver's broadcast directly and drains the main looper so the receiver's work
 * finishes before assertions. The receiver posts one notification with the count of open orders
 * only when that count is above zero and posting is permitted, and the text follows the stored
 * language.
 */
package com.dalrolix.app.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalrolix.app.MainActivity
import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.manager.OrderReminderReceiver
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.data.repository.AppRepository
import com.dalrolix.app.platform.AppNotifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class OrderRemindersTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test fun initCreatesTheChannelsAndArmsThe9_15_19Alarms() {
        AppNotifications.init()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(manager.getNotificationChannel("order_reminders_channel"))
        assertNotNull(manager.getNotificationChannel("achievements_channel"))
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // Trigger times become local hours on the default calendar and are sorted, because the
        // order in which the alarms were set does not matter.
        val hours = alarms.map { Calendar.getInstance().apply { timeInMillis = it.triggerAtTime }.get(Calendar.HOUR_OF_DAY) }
        assertEquals(listOf(9, 15, 19), hours.sorted())
        // Only the first alarm's pending intent is inspected for its action and target receiver.
        val intent = shadowOf(alarms.first().operation).savedIntent
        assertEquals("com.dalrolix.app.ACTION_ORDER_REMINDER", intent.action)
        assertEquals(OrderReminderReceiver::class.java.name, intent.component!!.className)
    }

    private fun fire() {
        // The explicit component delivers the broadcast straight to the receiver, and idling the
        // main looper runs whatever it posted there.
        app.sendBroadcast(Intent("com.dalrolix.app.ACTION_ORDER_REMINDER").setComponent(ComponentName(app, OrderReminderReceiver::class.java)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun receiverPostsTheOpenOrderCountOnlyWhenSomeAreOpenAndAllowed() {
        val repository = AppRepository.instance
        repository.init()
        // The repository loads without blocking, so the test polls until it reports an open order
        // count, idling the main looper between tries.
        while (repository.snapshotOpenOrderCount() == null) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Clears data left from earlier work so the counts below start from zero.
        repository.clearAllData()
        // A completed order is not open, so a reminder with permission granted still posts
        // nothing.
        repository.addOrder(Order(clientName = "Анна", clientPhone = "", title = "Котёл", status = OrderStatus.COMPLETED))
        AppPreferences.saveLanguage(AppLanguage.EN)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        fire()
        assertEquals(0, notifications.size())

        repository.addOrder(Order(clientName = "Анна", clientPhone = "", title = "Кран"))
        repository.addOrder(Order(clientName = "Олег", clientPhone = "", title = "Бойлер", status = OrderStatus.IN_PROGRESS))
        // Two orders are now open, the default status and IN_PROGRESS, but denied permission must
        // stop the post.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        fire()
        assertEquals(0, notifications.size())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        fire()
        // Reminders use notification id 2001, so a later post replaces this one.
        val posted = notifications.getNotification(2001)
        assertEquals("order_reminders_channel", posted.channelId)
        assertEquals("Open orders: 2", shadowOf(posted).contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)

        AppPreferences.saveLanguage(AppLanguage.RU)
        fire()
        // The language switch shows at the next reminder, which replaces notification 2001 with
        // Russian text.
        assertEquals("Незакрытых заказов: 2", shadowOf(notifications.getNotification(2001)).contentText)
    }
}
