/*
 * Plain unit tests of how an order's warranty text becomes the time left. Orders are completed
 * with withStatus at a fixed instant and then queried with warrantyRemainingOrNull on chosen days.
 * The second test covers each period word, the no-warranty texts and the fallback to createdAt.
 */
package com.dalrolix.app.data

import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.data.model.WarrantyRemaining
import com.dalrolix.app.data.model.warrantyRemainingOrNull
import com.dalrolix.app.data.model.withStatus
import com.dalrolix.app.data.util.Calendars
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** Warranty as the order screens show it: counted from completion (Warranty.kt). */
class WarrantyRulesTest {
    /**
     * Completion instant: 15 hours after the epochMillis value for 10 March.
     */
    private val done = Calendars.epochMillis(2025, 3, 10) + 15 * 3_600_000L
    /**
     * Query instants: the day's epochMillis value plus 12 hours.
     */
    private fun day(y: Int, m: Int, d: Int) = Calendars.epochMillis(y, m, d) + 12 * 3_600_000L
    private val order = Order(clientName = "Анна", clientPhone = "", title = "Ремонт", warranty = "Месяц",
        createdAt = Calendars.epochMillis(2025, 3, 1))

    @Test fun completionStartsTheWarranty() {
        // No warranty is counted while the work is open.
        assertNull(order.withStatus(OrderStatus.IN_PROGRESS, done).warrantyRemainingOrNull(day(2025, 3, 12)))

        val completed = order.withStatus(OrderStatus.COMPLETED, done)
        assertEquals(done, completed.completedAt)
        // A completed order keeps its status and completion time.
        assertSame(completed, completed.withStatus(OrderStatus.NEW, done + 1))
        // "Месяц" from 10 March ends on 10 April.
        assertEquals(WarrantyRemaining(months = 1), completed.warrantyRemainingOrNull(day(2025, 3, 10)))
        // 22 March to 10 April is 9 days left in March plus 10 in April, which gives 19 days.
        assertEquals(WarrantyRemaining(days = 19), completed.warrantyRemainingOrNull(day(2025, 3, 22)))
        // The end day itself yields lastDay and the day after yields expired, so the end date is
        // inclusive.
        assertEquals(WarrantyRemaining(lastDay = true), completed.warrantyRemainingOrNull(day(2025, 4, 10)))
        assertEquals(WarrantyRemaining(expired = true), completed.warrantyRemainingOrNull(day(2025, 4, 11)))
    }

    /**
     * left() builds a completed order at done with the given warranty text. In the last check
     * completedAt is absent, so the week counts from createdAt on 1 March and ends on 8 March,
     * leaving 1 day on 7 March.
     */
    @Test fun periodsAndDayCounts() {
        fun left(w: String, now: Long) = order.copy(warranty = w, status = OrderStatus.COMPLETED, completedAt = done)
            .warrantyRemainingOrNull(now)
        assertEquals(WarrantyRemaining(years = 1), left("Год", day(2025, 3, 10)))
        // Half a year from 10 March ends on 10 September. From 11 March, 11 August is 5 months on,
        // and 30 more days reach 10 September.
        assertEquals(WarrantyRemaining(months = 5, days = 30), left("Полгода", day(2025, 3, 11)))
        // A week from 10 March ends on 17 March, so 6 days remain on 11 March.
        assertEquals(WarrantyRemaining(days = 6), left("Неделя", day(2025, 3, 11)))
        // 30 days from 10 March lands on 9 April (21 days left in March plus 9), and that day is
        // reported as the last day.
        assertEquals(WarrantyRemaining(lastDay = true), left("30 дней", day(2025, 4, 9)))
        // Both the explicit no-warranty text and an empty text yield null instead of a remaining
        // period.
        assertNull(left("без гарантии", day(2025, 3, 11)))
        assertNull(left("", day(2025, 3, 11)))
        // Without completedAt the warranty runs from the creation date.
        assertEquals(WarrantyRemaining(days = 1), order.copy(status = OrderStatus.COMPLETED, warranty = "Неделя")
            .warrantyRemainingOrNull(day(2025, 3, 7)))
    }
}
