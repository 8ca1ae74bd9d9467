/*
 * Robolectric Compose tests of the order detail dialog. open() stores a fresh order through the
 * shared helpers and shows it wired to a view model. Each test clicks by visible text or content
 * description and reads the result back from the repository with stored(). Opening files, sharing,
 * dialing and picking files are checked through the intents recorded by the shadow activity or the
 * shadow application.
 */
package com.dalrolix.app.orders

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dalrolix.app.MainActivity
import com.dalrolix.app.data.manager.OrderAttachmentStore
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderAttachment
import com.dalrolix.app.data.model.OrderStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class OrderDetailTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The fee defaults to 12 345 kopecks and the phone to a fixed number. The order returned
     * carries the id that addOrder assigned, for later lookups.
     */
    private fun open(fee: Long = 12_345, phone: String = "+79005550102"): Order =
        addOrder(Order(clientName = "Анна", clientPhone = phone, title = "Ремонт котла", laborFee = fee))
            .also { rule.showDetail(it.id) }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Saving without touching the fee must keep exactly 12 345. A new value of 1500.5 with a dot
     * is then parsed to 150 050 kopecks, so a single decimal digit counts as tens of kopecks.
     */
    @Test fun editSavesTheFeeUnchangedAndParsesANewOne() {
        val order = open(fee = 12_345)
        click("Изменить")
        click("Сохранить")
        assertEquals(12_345L, stored(order.id)!!.laborFee)
        click("Изменить")
        rule.onNodeWithText("Стоимость").performTextClearance()
        rule.onNodeWithText("Стоимость").performTextInput("1500.5")
        click("Сохранить")
        assertEquals(150_050L, stored(order.id)!!.laborFee)
    }

    @Test fun completingAsksFirstThenFreezesTheOrder() {
        val order = open()
        click("В работе")
        assertEquals(OrderStatus.IN_PROGRESS, stored(order.id)!!.status)
        // Choosing the completed status alone only opens a prompt, and the status stays
        // IN_PROGRESS until the close button in that prompt is pressed.
        click("Завершен")
        assertEquals(OrderStatus.IN_PROGRESS, stored(order.id)!!.status)
        rule.onNodeWithText("Закрыть заказ").performClick()
        val done = stored(order.id)!!
        assertEquals(OrderStatus.COMPLETED, done.status)
        // Completion stamps a positive completedAt. After that, the frozen-order notice shows and
        // the edit button is gone.
        assertTrue(done.completedAt > 0)
        rule.onNodeWithText("Заказ завершен - изменения недоступны").assertExists()
        rule.onNodeWithText("Изменить").assertDoesNotExist()
    }

    /**
     * With a 100 000-kopeck fee, the first press of the same button records the typed 300 as 30
     * 000 kopecks. A second press pays up to the full 100 000, and clearing resets the amount to
     * 0.
     */
    @Test fun paymentAddsPaysInFullAndClears() {
        val order = open(fee = 100_000)
        rule.onNodeWithText("Сумма оплаты").performTextInput("300")
        click("Погасить")
        assertEquals(30_000L, stored(order.id)!!.amountPaid)
        click("Погасить")
        assertEquals(100_000L, stored(order.id)!!.amountPaid)
        click("Сбросить оплату")
        assertEquals(0L, stored(order.id)!!.amountPaid)
    }

    /**
     * The file picker is launched for a result, and the test answers its request with a file URI.
     * It then expects one attachment with stored bytes, a view intent when the file is tapped, and
     * both gone after delete.
     */
    @Test fun attachOpenAndRemoveAFile() {
        val order = open()
        val picked = File.createTempFile("act", ".txt").apply { writeText("акт") }
        click("Прикрепить файл")
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        rule.waitForIdle()
        val attachment = stored(order.id)!!.attachments.single()
        assertTrue(OrderAttachmentStore.exists(order.id, attachment.id))

        click(attachment.fileName)
        // Opening goes through the application context, so the view intent is read with
        // startedIntent and waited for for up to 5 s.
        rule.waitUntil(5_000) { startedIntent()?.action == Intent.ACTION_VIEW }

        rule.onNodeWithContentDescription("Удалить").performClick()
        assertTrue(stored(order.id)!!.attachments.isEmpty())
        assertFalse(OrderAttachmentStore.exists(order.id, attachment.id))
    }

    @Test fun invoiceIsSharedAsText() {
        open()
        rule.onNodeWithContentDescription("Смета").performClick()
        val chooser = startedIntent()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text must contain the heading, the title and the digits 123 from the default
        // fee of 12 345; the loose check leaves the money format open.
        assertTrue(text.contains("СМЕТА") && text.contains("Ремонт котла") && text.contains("123"))
    }

    @Test fun callOpensTheDialer() {
        open(phone = "+79005550102")
        rule.onNodeWithContentDescription("Позвонить").performClick()
        val dial = startedIntent()!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dialer URI may encode + as %2B, so it is turned back before comparing.
        assertEquals("tel:+79005550102", dial.data.toString().replace("%2B", "+"))
    }

    /**
     * The order is built by hand so that a file with real bytes is attached before the dialog
     * opens. The first delete click only asks for confirmation, and the order goes on the second.
     * File removal is awaited for up to 5 s rather than checked at once.
     */
    @Test fun deleteConfirmsThenRemovesOrderAndFiles() {
        val order = addOrder(Order(clientName = "Анна", clientPhone = "", title = "Ремонт котла", laborFee = 5_000))
        val file = OrderAttachment(fileName = "photo.jpg")
        OrderAttachmentStore.saveBytes(order.id, file.id, byteArrayOf(1, 2, 3))
        repo.updateOrder(order.copy(attachments = listOf(file)))
        rule.showDetail(order.id)
        click("Удалить заказ")
        assertTrue(stored(order.id) != null)
        rule.onNodeWithText("Удалить").performClick()
        assertNull(stored(order.id))
        rule.waitUntil(5_000) { !OrderAttachmentStore.exists(order.id, file.id) }
    }
}
