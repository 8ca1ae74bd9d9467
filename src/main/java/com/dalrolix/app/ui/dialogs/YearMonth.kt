package com.dalrolix.app.ui.dialogs

/**
 * Holds no day, so all dates within one month compare equal.
 */
private data class YearMonth(val year: Int, val month: Int)
