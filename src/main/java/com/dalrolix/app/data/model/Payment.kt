package com.dalrolix.app.data.model

/** Недоплата до 50 копеек включительно — заказ считается оплаченным. */
private const val PaymentEpsilonKopecks = 50L

/** Сколько реально оплачено: не больше суммы заказа; 0, если оплаты или суммы заказа нет. */
fun Order.effectivePaid(): Long = if (amountPaid <= 0 || totalRevenue <= 0) 0 else minOf(amountPaid, totalRevenue)

/** К оплате — остаток (никогда не меньше нуля). */
fun Order.balanceDue(): Long = (totalRevenue - effectivePaid()).coerceAtLeast(0)

/** Статус оплаты на основе отслеженной суммы. */
fun Order.paymentStatus(): PaymentStatus = when {
    // With no positive total there is nothing to pay, so the status is UNPAID, not PAID.
    totalRevenue <= 0 -> PaymentStatus.UNPAID
    effectivePaid() <= 0 -> PaymentStatus.UNPAID
    // Up to 50 kopecks short still counts as paid: 9950 paid of 10000 gives PAID.
    effectivePaid() + PaymentEpsilonKopecks >= totalRevenue -> PaymentStatus.PAID
    else -> PaymentStatus.PARTIAL
}

/** Заказ всё ещё ждёт оплаты (не полностью оплачен). */
fun Order.hasOpenBalance(): Boolean = totalRevenue > 0 && paymentStatus() != PaymentStatus.PAID

/** Доля суммы заказа, которую фактически оплатил клиент (0.0–1.0). */
fun Order.collectedShare(): Double {
    if (totalRevenue <= 0) return 0.0
    // 2500 paid of 10000 kopecks gives 0.25.
    return (effectivePaid().toMajor() / totalRevenue.toMajor()).coerceIn(0.0, 1.0)
}

/** Прибыль, фактически собранная с оплат — пропорциональна оплаченной доле. */
fun Order.collectedProfit(): Double = netProfit.toMajor() * collectedShare()

/**
 * Дозаписывает платёж [amountKopecks] (копейки) к уже оплаченному. Возвращает заказ как есть, если
 * сумма неположительная или сумма заказа не больше нуля. Итог ограничен [totalRevenue].
 */
fun Order.withAddedPayment(amountKopecks: Long): Order {
    val add = amountKopecks.coerceAtLeast(0)
    // The payment adds to the capped amount, not raw amountPaid, so any earlier overpayment is
    // dropped. The result never exceeds totalRevenue.
    return if (add <= 0 || totalRevenue <= 0) this else copy(amountPaid = (effectivePaid() + add).coerceAtMost(totalRevenue))
}

/** Отмечает заказ как полностью оплаченный. */
fun Order.withPaidInFull(): Order = if (totalRevenue <= 0) this else copy(amountPaid = totalRevenue)

/** Сбрасывает платёж в «не оплачено». */
fun Order.withClearedPayment(): Order = copy(amountPaid = 0)
