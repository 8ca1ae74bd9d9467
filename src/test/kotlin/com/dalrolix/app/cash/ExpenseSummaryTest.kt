/*
 * Renders the expenses screen with four entries spread over today, yesterday and last month, then
 * checks the summary totals, the net amount of each period section, the section order and how row
 * dates are shown. Amounts are in kopecks, so 100_000 shows as 1 000 ₽.
 */
package com.dalrolix.app.cash

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.dalrolix.app.MainActivity
import com.dalrolix.app.contacts.show
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.util.Calendars
import com.dalrolix.app.platform.AppDateFormat
import com.dalrolix.app.ui.screens.ExpensesScreen
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ExpenseSummaryTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Returns the vertical position of the one node showing this text. It fails if no node or
     * several nodes match.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun summaryTotalsAndPeriodSectionsWithTheirNetAmounts() {
        val today = Calendars.startOfDay(Calendars.nowMillis())
        val yesterday = Calendars.plusDays(today, -1)
        // The start of the previous month is always earlier than yesterday, so this entry falls in
        // the earlier section.
        val lastMonth = Calendars.plusMonths(Calendars.startOfMonth(today), -1)
        val expenses = listOf(
            Expense(amount = 100_000, isIncome = true, createdAt = today + 60_000),
            Expense(amount = 30_000, note = "Бензин", createdAt = today + 120_000),
            Expense(amount = 20_000, createdAt = yesterday + 60_000),
            Expense(amount = 5_000, isIncome = true, note = "Старый долг", createdAt = lastMonth),
        )
        rule.show { ExpensesScreen(expenses, onDismiss = {}, onAdd = { _, _, _ -> }, onDelete = {}) }
        rule.onNodeWithText("1 050 ₽").assertExists() // income
        rule.onNodeWithText("500 ₽").assertExists() // expenses
        rule.onNodeWithText("+550 ₽").assertExists() // net, to profit
        // Today's section is 1 000 income less 300 for fuel, so +700. Yesterday has only the 200
        // expense, shown with a true minus sign (U+2212) rather than a hyphen. Last month's 50
        // income forms the earlier section.
        rule.onNodeWithText("+700 ₽").assertExists() // today's section
        rule.onNodeWithText("\u2212200 ₽").assertExists() // yesterday's section
        rule.onNodeWithText("+50 ₽").assertExists() // earlier
        assertTrue(top("Сегодня") < top("Бензин") && top("Бензин") < top("Вчера") && top("Вчера") < top("Ранее"))
        // Rows of the last two days show the time, older ones the date.
        rule.onNodeWithText(AppDateFormat.time(today + 120_000)).assertExists()
        rule.onNodeWithText(AppDateFormat.format("d MMMM", lastMonth, com.dalrolix.app.data.model.AppLanguage.RU)).assertExists()
    }
}
