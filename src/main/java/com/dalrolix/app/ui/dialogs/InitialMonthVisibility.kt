package com.dalrolix.app.ui.dialogs

import androidx.compose.foundation.lazy.LazyListLayoutInfo

/**
 * A listed item with zero size still counts as not visible.
 */
private fun isInitialMonthVisible(layoutInfo: LazyListLayoutInfo, initialMonthIndex: Int): Boolean =
    layoutInfo.visibleItemsInfo.any { it.index == initialMonthIndex && it.size > 0 }
