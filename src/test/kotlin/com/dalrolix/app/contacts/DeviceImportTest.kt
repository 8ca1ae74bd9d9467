package com.dalrolix.app.contacts

import android.content.Intent
import android.provider.CallLog.Calls
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalrolix.app.data.util.Calendars
import com.dalrolix.app.stubs.DeviceProviders
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Two contacts and three calls on the phone: what the app makes of them after the launch prompt. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class DeviceImportTest {
    private val today = Calendars.startOfDay(Calendars.nowMillis())
    private val hour = 3_600_000L
    private val app = RegisteredApp {
        DeviceProviders.addContact("Анна Петрова", "+7 900 111-22-33", "Садовая, 1")
        DeviceProviders.addContact("Борис Лебедев", "+7 900 444-55-66")
        // Ten hours before today's midnight, so this call falls on yesterday.
        DeviceProviders.addCall("+7 900 111-22-33", Calls.INCOMING_TYPE, today - 10 * hour)
        // Two missed calls, five minutes apart, from a number that no contact has.
        DeviceProviders.addCall("+7 999 000-00-01", Calls.MISSED_TYPE, today + 9 * hour)
        DeviceProviders.addCall("+7 999 000-00-01", Calls.MISSED_TYPE, today + 9 * hour + 300_000)
    }
    @get:Rule val rules = app.chain
    private val ui get() = app.compose

    @Test fun deviceContactsBecomeClientsAndCallsAreRead() {
        app.awaitMain()
        // All three raw entries are stored, even though two of them show as one row.
        app.until(10_000) { repo.callLogs.value.size == 3 }
        app.until(5_000) { repo.clients.value.count { it.phone in setOf("+7 900 111-22-33", "+7 900 444-55-66") } == 2 }
        ui.onNodeWithContentDescription("Контакты").performClick()
        app.await("Анна Петрова")
        app.await("Борис Лебедев")
    }

    @Test fun callLogShowsGroupedNamedCallsThatDialAndSave() {
        app.awaitMain()
        app.until(10_000) { repo.callLogs.value.size == 3 && repo.clients.value.any { it.name == "Анна Петрова" } }
        ui.onNodeWithContentDescription("Контакты").performClick()
        ui.onNodeWithText("Звонки").performClick()
        // The two missed calls from an unknown number collapse into one row; the known number is named.
        app.await("Новый номер  ×2")
        app.await("Анна Петрова")
        app.await("Сегодня")
        app.await("Вчера")

        ui.onNodeWithText("Анна Петрова").performClick()
        // Tapping a named row starts a dial intent rather than a call, and Robolectric records it
        // as the next started activity.
        val dial = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The tel data carries the number as it was stored, with spaces and dashes kept.
        assertEquals("+7 900 111-22-33", dial.data?.schemeSpecificPart)

        // Waits out the navigation gate so the next screen may open.
        app.passGate()
        // onNodeWithText needs a single match, so only one row, the unknown number's, may offer
        // saving here.
        ui.onNodeWithText("Сохранить").performClick()
        app.await("Новый клиент")
        // The new-client editor opens with the caller's number filled in.
        ui.onNode(hasSetTextAction() and hasText("+7 999 000-00-01")).assertExists()
    }
}
