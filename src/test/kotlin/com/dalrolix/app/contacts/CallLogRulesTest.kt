/*
 * Shows the calls tab with fixed call entries and checks four things: how rows collapse, how they
 * are named, how they group under day headers, and how they flip order when the sort picker
 * changes. It also checks that the chosen sort is saved to preferences.
 */
package com.dalrolix.app.contacts

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalrolix.app.MainActivity
import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.model.CallEntry
import com.dalrolix.app.data.model.CallSortMode
import com.dalrolix.app.data.model.CallType
import com.dalrolix.app.data.util.Calendars
import com.dalrolix.app.ui.screens.CallsAndClientsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class CallLogRulesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Set to nine in the morning today, so the minute offsets below all stay within the same day.
     */
    private val today = Calendars.startOfDay(Calendars.nowMillis()) + 9 * 3_600_000L
    private fun call(phone: String, type: CallType, minutes: Int, dayOffset: Int = 0, name: String? = null) =
        CallEntry(phone = phone, name = name, type = type, timestamp = today + minutes * 60_000L + dayOffset * 86_400_000L)

    /**
     * Returns the texts of all rows titled as an unknown number, top to bottom. Substring matching
     * also catches collapsed titles such as "Новый номер  ×3".
     */
    private fun titles() = rule.onAllNodesWithText("Новый номер", substring = true).fetchSemanticsNodes()
        .sortedBy { it.boundsInRoot.top }.map { node -> node.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun repeatsCollapseOnlyWhenAdjacentWithTheSameNumberAndTypeAndDaysGroupInSortOrder() {
        // Starts from newest first, so the first order is known whatever was saved before.
        AppPreferences.saveCallsSortMode(CallSortMode.NEWEST)
        val calls = listOf(
            call("+7 999 100-00-01", CallType.MISSED, 0), // run of three
            call("8 (999) 100-00-01", CallType.MISSED, 1), // same clean number, other spelling
            call("+7 999 100-00-01", CallType.MISSED, 2),
            call("+7 999 100-00-01", CallType.INCOMING, 3), // other type: own row
            call("+7 999 200-00-02", CallType.OUTGOING, 4, name = "Дарья"),
            call("+7 999 100-00-01", CallType.INCOMING, 5), // not adjacent to the other incoming
            call("+7 999 300-00-03", CallType.MISSED, 0, dayOffset = -1),
        )
        rule.show {
            // Only yesterday's number has a name in the phone map, keyed by its digits
            // 79993000003. Дарья's name comes from the call entry itself.
            CallsAndClientsScreen(calls, emptyList(), emptyMap(), mapOf("79993000003" to "Ирина"), onOpenClientEditor = {})
        }
        rule.onNodeWithText("Звонки").performClick()
        rule.waitUntil(5_000) { titles().size == 3 }
        // Newest first gives: the minute-5 incoming call, the minute-3 incoming call, then the
        // three missed calls from minutes 0 to 2 as one row. The two spellings of the number share
        // the same digits, so they collapse together.
        assertEquals(listOf("Новый номер", "Новый номер", "Новый номер  ×3"), titles())
        // Newest first: today's rows, with the named caller between the incoming ones, then yesterday's.
        assertTrue(top("Сегодня") < top("Дарья") && top("Дарья") < top("Вчера") && top("Вчера") < top("Ирина"))

        // Opens the picker through its current label and picks oldest first.
        rule.onNodeWithText("Сначала свежие").performClick()
        rule.onNodeWithText("Сначала старые").performClick()
        rule.waitUntil(5_000) { top("Вчера") < top("Сегодня") }
        assertEquals(CallSortMode.OLDEST, AppPreferences.loadCallsSortMode())
        // With oldest first, the same rows come in reverse, and the collapsed run now leads
        // today's rows.
        assertEquals(listOf("Новый номер  ×3", "Новый номер", "Новый номер"), titles())
    }
}
