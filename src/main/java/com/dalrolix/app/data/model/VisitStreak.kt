package com.dalrolix.app.data.model

/**
 * Серия посещений: [current] — текущая серия, [best] — лучшая.
 */
data class VisitStreak(val current: Int = 0, val best: Int = 0)
