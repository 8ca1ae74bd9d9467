package com.dalrolix.app.data.model

/**
 * Прогресс оплаты, выведенный из [Order.amountPaid] относительно суммы заказа.
 */
enum class PaymentStatus {
    /**
     * Order.paymentStatus() picks one; PAID allows up to 50 kopecks short.
     */
    UNPAID,
    PARTIAL,
    PAID,
}
