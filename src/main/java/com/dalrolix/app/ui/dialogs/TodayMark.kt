package com.dalrolix.app.ui.dialogs

/**
 * Minute precision only; two marks in the same minute compare equal.
 */
private data class TodayMark(val year: Int, val month: Int, val day: Int, val hour: Int, val minute: Int)
