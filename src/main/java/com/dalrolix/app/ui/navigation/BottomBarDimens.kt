/*
 * Bottom-bar measurements shared by the bar, its cutout shape and the tabs; the FAB size and bar
 * height come from the theme.
 */
package com.dalrolix.app.ui.navigation

import androidx.compose.ui.unit.dp
import com.dalrolix.app.ui.theme.appBottomBarFabSize
import com.dalrolix.app.ui.theme.appBottomBarHeight

internal object BottomBarDimens {
    val fabSize = appBottomBarFabSize
    val barHeight = appBottomBarHeight
    val cornerRadius = 28.dp
    val cradleGap = 8.dp
    val cradleCornerRadius = 16.dp
    val itemIconSize = 26.dp
    val fabIconSize = 28.dp
}
