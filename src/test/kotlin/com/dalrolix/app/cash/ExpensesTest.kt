/*
 * Opens the cash-flow dialog from the create chooser, adds an expense and then an income, and
 * deletes the expense from its list row. Each step is checked against the shared repository's
 * expense list.
 */
package com.dalrolix.app.cash

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dalrolix.app.contacts.RegisteredApp
import com.dalrolix.app.contacts.repo
import com.dalrolix.app.data.util.Calendars
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ExpensesTest {
    private val app = RegisteredApp()
    @get:Rule val rules = app.chain
    private val ui get() = app.compose

    @Test fun addAnExpenseAndAnIncomeThenDeleteOne() {
        val start = Calendars.nowMillis()
        // True when the repository holds an entry with this amount and direction that was created
        // since the test began, so entries left from before the test don't count.
        fun added(kopecks: Long, income: Boolean) =
            repo.expenses.value.any { it.amount == kopecks && it.isIncome == income && it.createdAt >= start }
        app.awaitMain()
        ui.onNodeWithContentDescription("Добавить").performClick()
        ui.onNodeWithText("Движение средств").performClick()
        app.await("к прибыли")
        ui.onNodeWithText("Вычесть").assertIsNotEnabled() // an empty amount adds nothing

        // Only the digits of "25x0" are kept, so the amount is 250 ₽, stored as 25_000 kopecks.
        ui.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("25x0")
        ui.onNodeWithText("Вычесть").performClick()
        app.until(5_000) { added(25_000, income = false) }
        ui.onNodeWithText("Доход").performClick()
        // This is a preset amount chip. With income chosen, it adds 100_000 kopecks.
        ui.onNodeWithText("1 000").performClick()
        ui.onNodeWithText("Добавить").performClick()
        app.until(5_000) { added(100_000, income = true) }

        // Picks the delete icon in the row that shows 250 ₽, so the income row is left alone.
        ui.onNode(hasContentDescription("Удалить") and hasAnySibling(hasText("250 ₽"))).performClick()
        app.await("Удалить расход?")
        ui.onNodeWithText("Удалить").performClick()
        // Deleting removes only that one entry, and the income added earlier must still be there.
        app.until(5_000) { !added(25_000, income = false) }
        assertTrue(added(100_000, income = true))
    }
}
