package com.dalrolix.app.ui

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Защита от двойного нажатия при навигации (~700 мс).
 */
internal class NavigationGate {
    private var lastOpen: TimeMark? = null

    /** Возвращает true, если навигацию можно выполнить сейчас (и засекает тайм‑аут). */
    fun tryOpen(): Boolean {
        val prev = lastOpen
        // The first call always passes; monotonic time ignores wall-clock changes.
        if (prev != null && prev.elapsedNow() < 700.milliseconds) return false
        // Rejected taps never restart the 700 ms window.
        lastOpen = TimeSource.Monotonic.markNow()
        return true
    }
}
