package com.dalrolix.app.ui.dialogs

/**
 * Data class equality includes busyDays, so a changed map makes models unequal.
 */
private data class MonthModel(val year: Int, val month: Int, val title: String, val daysInMonth: Int, val startOffset: Int, val busyDays: Map<Int, Int>)
