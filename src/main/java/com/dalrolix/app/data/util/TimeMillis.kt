package com.dalrolix.app.data.util

/**
 * Shared elapsed-time constants in milliseconds.
 */
object TimeMillis {
    const val HOUR: Long = 60L * 60 * 1000
    /**
     * 24L keeps the math in Long: 24 × 3,600,000 = 86,400,000 ms.
     */
    const val DAY: Long = 24L * HOUR
}
