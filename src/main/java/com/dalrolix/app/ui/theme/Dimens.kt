package com.dalrolix.app.ui.theme

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Shapes shared by cards and by chips, buttons and small surfaces. */
val appCardShape = RoundedCornerShape(20.dp)
val appChipShape = RoundedCornerShape(12.dp)

/** Gap above a screen's title, below the status bar padding the host already applies. */
val appScreenTopPadding: Dp = 12.dp
val appScreenTitleHeight: Dp = 52.dp

/** The floating bottom bar: bar strip, centre button, and how far it reaches over the content. */
val appBottomBarHeight: Dp = 64.dp
val appBottomBarFabSize: Dp = 56.dp
val appBottomBarOverlayHeight: Dp = appBottomBarHeight + appBottomBarFabSize / 2

fun Modifier.appStatusBarsPadding(): Modifier = statusBarsPadding()

fun Modifier.appImePadding(): Modifier = imePadding()

/** Height of the system navigation bar at the bottom of the window. */
@Composable
fun appSystemBottomInset(): Dp = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

/** Bottom padding of a tab's list, so its last item scrolls clear of the floating bottom bar. */
val appBottomContentPadding: Dp
    @Composable get() = appBottomBarOverlayHeight + appSystemBottomInset() + 16.dp
