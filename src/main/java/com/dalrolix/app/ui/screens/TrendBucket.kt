/*
 * Holds one bucket of a trend: its start time in milliseconds and its profit.
 */
package com.dalrolix.app.ui.screens

data class TrendBucket(
    val startMs: Long,
    val profit: Double,
)
