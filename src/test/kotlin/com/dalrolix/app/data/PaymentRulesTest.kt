/*
 * Plain JVM tests of the payment helpers on Order. Each test starts from one fixed order totalling
 * 10 000 kopecks and checks the status, balance, collected share and the copy-returning add and
 * clear helpers against it. The fixture is immutable and each helper returns a new order, so the
 * tests share no state and can run in any order.
 */
package com.dalrolix.app.data

import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderItem
import com.dalrolix.app.data.model.PaymentStatus
import com.dalrolix.app.data.model.balanceDue
import com.dalrolix.app.data.model.collectedShare
import com.dalrolix.app.data.model.effectivePaid
import com.dalrolix.app.data.model.hasOpenBalance
import com.dalrolix.app.data.model.paymentStatus
import com.dalrolix.app.data.model.withAddedPayment
import com.dalrolix.app.data.model.withClearedPayment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The payment card of the order screen: record a payment, pay off, clear (Payment.kt). */
class PaymentRulesTest {
    // 60.00 labour + 2 × 20.00 material = 100.00 (10 000 kopecks).
    private val order = Order(
        clientName = "Анна", clientPhone = "+7 900 111-22-33", title = "Ремонт",
        laborFee = 6_000,
        items = listOf(OrderItem(name = "Кабель", costPrice = 1_000, retailPrice = 2_000, quantity = 2)),
    )

    /**
     * This test takes one order from unpaid through partial to paid and back. 2 500 of 10 000
     * leaves 7 500 due and a 0.25 share. Adding 50 000 on top of that is expected to store exactly
     * 10 000, not 52 500.
     */
    @Test fun partialPaymentThenPayOffCapsAtTotal() {
        assertEquals(10_000, order.totalRevenue)
        assertEquals(PaymentStatus.UNPAID, order.paymentStatus())

        val part = order.withAddedPayment(2_500)
        assertEquals(PaymentStatus.PARTIAL, part.paymentStatus())
        assertEquals(7_500, part.balanceDue())
        assertEquals(0.25, part.collectedShare(), 1e-9)
        assertTrue(part.hasOpenBalance())

        // Paying more than is due stops at the order total.
        val paid = part.withAddedPayment(50_000)
        assertEquals(10_000, paid.amountPaid)
        assertEquals(0, paid.balanceDue())
        assertEquals(PaymentStatus.PAID, paid.paymentStatus())
        assertFalse(paid.hasOpenBalance())

        // Clearing is run on the fully paid copy and must bring the status back to UNPAID, so the
        // stored amount has to be reset rather than only capped.
        assertEquals(PaymentStatus.UNPAID, paid.withClearedPayment().paymentStatus())
    }

    /**
     * These two cases sit on either side of the tolerance. 10 000 − 9 950 = 50 kopecks short is
     * PAID, and 51 short is PARTIAL, so a shortfall of exactly 50 still counts as paid.
     */
    @Test fun upTo50KopecksShortCountsAsPaid() {
        assertEquals(PaymentStatus.PAID, order.copy(amountPaid = 9_950).paymentStatus())
        assertEquals(PaymentStatus.PARTIAL, order.copy(amountPaid = 9_949).paymentStatus())
        // An overpayment stored earlier counts only up to the total.
        assertEquals(10_000, order.copy(amountPaid = 12_000).effectivePaid())
    }

    @Test fun nothingToPayOrNothingPaid() {
        // A zero total (no labour, no items) is UNPAID yet has no open balance, so the status and
        // the open-balance check are not interchangeable.
        val free = order.copy(laborFee = 0, items = emptyList())
        assertEquals(PaymentStatus.UNPAID, free.paymentStatus())
        assertFalse(free.hasOpenBalance())
        // assertSame requires the very same instance back, not an equal copy, both for a payment
        // on a zero-total order and for a negative amount.
        assertSame(free, free.withAddedPayment(1_000))
        assertSame(order, order.withAddedPayment(-500))
    }
}
