/*
 * Compose tests of the orders list's search, status tabs and sort modes. Orders come from the
 * local order() helper and are either added to the repository or passed straight to OrdersScreen.
 * Filtering and sorting finish off the main thread, so each check first waits on visibility with
 * awaitList and then compares vertical positions with top(). The sort mode is read from
 * AppPreferences, and each test sets it before showing the screen.
 */
package com.dalrolix.app.orders

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dalrolix.app.MainActivity
import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderSortMode
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.ui.MainViewModel
import com.dalrolix.app.ui.screens.OrdersScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class OrdersListTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * By default the order is NEW and unpaid, has no scheduled date and has createdAt 0.
     */
    private fun order(title: String, fee: Long, paid: Long = 0, status: OrderStatus = OrderStatus.NEW, date: String = "", created: Long = 0) =
        Order(clientName = "Клиент", clientPhone = "", title = title, laborFee = fee, amountPaid = paid, status = status,
            scheduledDate = date, createdAt = created)

    /**
     * onAllNodesWithText returns an empty list on no match, where a single-node lookup would
     * throw.
     */
    private fun shown(title: String) = rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty()
    /**
     * Top edge in root coordinates, so a smaller value means higher in the list. It throws unless
     * exactly one node shows the text.
     */
    private fun top(title: String) = rule.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top

    /** Waits for the list, which is filtered off the main thread, to show exactly [titles] of [all]. */
    private fun awaitList(all: List<String>, titles: List<String>) {
        // Advances the Compose test clock by 500 ms so that pending timed work runs before polling
        // starts.
        rule.mainClock.advanceTimeBy(500)
        rule.waitUntil(5_000) { all.all { shown(it) == (it in titles) } }
    }

    @Test fun searchTabsAndSortNarrowAndOrderTheList() {
        // The test starts from NEWEST so that the later switch to the amount sort is a real change
        // that gets saved.
        AppPreferences.saveOrdersSortMode(OrderSortMode.NEWEST)
        val titles = listOf("Альфа-ремонт", "Бета-ремонт", "Гамма-ремонт")
        addOrder(order(titles[0], 10_000))
        // The three orders are an unpaid NEW one, a partly paid IN_PROGRESS one and a fully paid
        // COMPLETED one, so each tab selects a different subset.
        addOrder(order(titles[1], 50_000, paid = 20_000, status = OrderStatus.IN_PROGRESS))
        addOrder(order(titles[2], 30_000, paid = 30_000, status = OrderStatus.COMPLETED))
        val vm = MainViewModel()
        rule.show {
            val orders by vm.orders.collectAsState()
            OrdersScreen(orders, onOrderClick = {})
        }
        awaitList(titles, titles)

        rule.onNodeWithText("Поиск..").performTextInput("Бета")
        awaitList(titles, listOf(titles[1]))
        // The field is found by its set-text action rather than by its placeholder text.
        rule.onNode(hasSetTextAction()).performTextClearance()
        awaitList(titles, titles)

        rule.onNodeWithText("Завершенные").performClick()
        awaitList(titles, listOf(titles[2]))
        rule.onNodeWithText("Не оплачены").performClick()
        // The unpaid tab keeps the first two orders: Альфа owes all 10 000 and Бета owes 30 000 of
        // 50 000.
        awaitList(titles, titles.take(2))

        rule.onNodeWithText("Все").performClick()
        rule.onNodeWithText("Сначала свежие").performClick()
        // The sort menu is opened by its current label, and the amount mode is picked; that choice
        // is then expected in AppPreferences.
        rule.onNodeWithText("Сумма: больше").performClick()
        // Largest amount first puts Бета (50 000) above Гамма (30 000) above Альфа (10 000), as
        // the wait below checks.
        awaitList(titles, titles)
        assertEquals(OrderSortMode.AMOUNT_HIGH, AppPreferences.loadOrdersSortMode())
        // The list shows the old order until the resort off the main thread lands.
        rule.waitUntil(5_000) { top(titles[1]) < top(titles[2]) && top(titles[2]) < top(titles[0]) }
    }

    /**
     * This test passes a fixed list straight to OrdersScreen, bypassing the repository.
     */
    @Test fun unpaidTabAndSortRules() {
        // 49.5 ₽ short of 100 ₽ still counts as paid (50-kopeck tolerance); a zero total is never owed.
        val almostPaid = order("Почти оплачен", 10_000, paid = 9_950)
        val free = order("Бесплатный", 0)
        // createdAt values 3, 2 and 1, together with the two scheduled dates, feed the visit sort
        // at the end. Долг малый has no date and is expected last.
        val partial = order("Частичный", 90_000, paid = 10_000, date = "01 01 2099", created = 3)
        val unpaidSmall = order("Долг малый", 5_000, created = 2)
        val unpaidBig = order("Долг большой", 70_000, date = "01.01.2098", created = 1)
        val list = listOf(almostPaid, free, partial, unpaidSmall, unpaidBig)
        val titles = list.map { it.title }

        AppPreferences.saveOrdersSortMode(OrderSortMode.UNPAID_FIRST)
        rule.show { OrdersScreen(list, onOrderClick = {}) }
        awaitList(titles, titles)
        // Unpaid before partial before settled; within a rank the larger balance first.
        val expected = listOf("Долг большой", "Долг малый", "Частичный")
        // The two fully unpaid orders come first, with 70 000 due above 5 000. Частичный follows
        // them although 80 000 is still due, because the rank is compared before the amount.
        assert(top(expected[0]) < top(expected[1]) && top(expected[1]) < top(expected[2]))
        // Почти оплачен is 50 kopecks short, so it ranks as settled and falls below the partial
        // order.
        assert(top(expected[2]) < top("Почти оплачен"))

        rule.onNodeWithText("Не оплачены").performClick()
        // The unpaid tab hides the almost-paid and zero-total orders, leaving only the three
        // debtors.
        awaitList(titles, expected)

        // Soonest visit first, the dotted date being the form the visit picker stores; orders without a date go last.
        rule.onNodeWithText("Все").performClick()
        // The menu is opened through the label of the current UNPAID_FIRST mode.
        rule.onNodeWithText("Сначала долги").performClick()
        rule.onNodeWithText("Ближайший визит").performClick()
        awaitList(titles, titles)
        // Expected visit order: the dotted 2098 date, then the 2099 order, then the order with no
        // date.
        rule.waitUntil(5_000) { top("Долг большой") < top("Частичный") && top("Частичный") < top("Долг малый") }
    }
}
