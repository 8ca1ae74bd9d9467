/*
 * Draws a bottom navigation bar whose top edge has a rounded notch (the cradle) around a round
 * create button centered on that edge. AppBottomBar stacks three layers in one Box: a background
 * clipped by BottomNavCutoutShape, a row of tab icons split around a gap as wide as the cradle,
 * and the create button on top. cradleGeometry turns dp sizes into pixel centers, radii and sweep
 * angles, and addCradleArcs consumes that result to trace the notch with Path.arcTo, so the
 * geometry must be computed before the arcs are added.
 */
package com.dalrolix.app.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.ui.theme.appSystemBottomInset
import com.dalrolix.app.ui.theme.tr
import kotlin.math.atan
import kotlin.math.sqrt

/**
 * Tab taps give a light haptic tick and report the tab through onTabSelected, while the create
 * button gives a long-press haptic and calls onCreateClick. No selection state is kept here: the
 * caller passes selectedTab back in on each recomposition.
 */
@Composable
fun AppBottomBar(
    selectedTab: ScreenTab,
    language: AppLanguage,
    onTabSelected: (ScreenTab) -> Unit,
    onCreateClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val haptics = LocalHapticFeedback.current
    // Half the button rises above the bar, so the outer Box is taller than the bar by this radius.
    val fabRadius = BottomBarDimens.fabSize / 2
    val barColor = MaterialTheme.colorScheme.surface
    val primaryColor = MaterialTheme.colorScheme.primary
    // Added to the background's height but used as bottom padding for the tab row, so the fill
    // reaches the screen edge while the icons stay above the inset.
    val systemBottomInset = appSystemBottomInset()

    // Remembered without keys, so the four arguments are read only on the first composition and
    // the same shape is reused afterwards.
    val cutoutShape = remember {
        BottomNavCutoutShape(
            BottomBarDimens.cornerRadius,
            fabRadius,
            BottomBarDimens.cradleGap,
            BottomBarDimens.cradleCornerRadius
        )
    }

    // For example, with barHeight 64 dp, fabRadius 28 dp and inset 24 dp this Box is 116 dp tall;
    // the 88 dp background starts at 28 dp, and the 56 dp button aligned TopCenter spans 0 to 56
    // dp, so its center lies on the bar's top edge.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(BottomBarDimens.barHeight + fabRadius + systemBottomInset),
        contentAlignment = Alignment.TopStart
    ) {
        // Bar background with the cradle cut out; the no-op click consumes taps on the bar.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(BottomBarDimens.barHeight + systemBottomInset)
                .clip(cutoutShape)
                .background(barColor)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { }
                )
        )

        // The bottom padding comes before height, so the row is barHeight tall above the inset,
        // and the later horizontal padding insets the icons within that height.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(bottom = systemBottomInset)
                .height(BottomBarDimens.barHeight)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both halves take weight 1f, so they split the width left after the spacer equally,
            // and SpaceBetween spreads each side's tabs across its half.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                ScreenTab.leftTabs.forEach { tab ->
                    BottomBarItem(
                        tab = tab,
                        selected = tab == selectedTab,
                        language = language,
                        onClick = {
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onTabSelected(tab)
                        }
                    )
                }
            }

            // fabSize + 2·cradleGap equals the cradle circle's diameter 2·(fabRadius + cradleGap),
            // so no tab icon sits over the notch.
            Spacer(Modifier.width(BottomBarDimens.fabSize + (BottomBarDimens.cradleGap * 2)))

            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                ScreenTab.rightTabs.forEach { tab ->
                    BottomBarItem(
                        tab = tab,
                        selected = tab == selectedTab,
                        language = language,
                        onClick = {
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onTabSelected(tab)
                        }
                    )
                }
            }
        }

        // Declared last, so it is drawn above the background and the tab row.
        CreateActionButton(
            contentDescription = tr("Добавить", "Add", language, "添加"),
            onClick = {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                onCreateClick()
            },
            color = primaryColor,
            modifier = Modifier.align(Alignment.TopCenter)
        )
    }
}

/**
 * Each item is a full-height, 56 dp wide hit area with no ripple. Selection changes only the tint,
 * from onSurfaceVariant to primary, and the tab title serves only as the icon's content
 * description.
 */
@Composable
private fun BottomBarItem(
    tab: ScreenTab,
    selected: Boolean,
    language: AppLanguage,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val contentColor = if (selected) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }

    Box(
        modifier = modifier
            .fillMaxHeight()
            .width(56.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = tab.icon,
            contentDescription = tab.title(language),
            modifier = Modifier.size(BottomBarDimens.itemIconSize),
            tint = contentColor
        )
    }
}

/**
 * Clip comes before background, so the primary fill is a circle of fabSize; the plus icon uses
 * onPrimary to contrast with it.
 */
@Composable
private fun CreateActionButton(
    contentDescription: String,
    onClick: () -> Unit,
    color: Color,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(BottomBarDimens.fabSize)
            .clip(CircleShape)
            .background(color)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = contentDescription,
            modifier = Modifier.size(BottomBarDimens.fabIconSize),
            tint = MaterialTheme.colorScheme.onPrimary
        )
    }
}

/**
 * Returns pixel values for the notch. As addCradleArcs places them, the cradle circle is centered
 * at (middle, topY), and each lip is a small circle whose top touches y = topY and which touches
 * the cradle circle from outside.
 */
internal fun Density.cradleGeometry(
    width: Float,
    fabRadius: Dp,
    cradleGap: Dp,
    cradleCornerRadius: Dp
): CradleGeometry {
    // Including the gap makes the notch clear a button of radius fabRadius at the same center by
    // cradleGap all round.
    val pathRadius = (fabRadius + cradleGap).toPx()
    val lipRadius = cradleCornerRadius.toPx()
    val cx = width / 2f
    // Horizontal offset of the lip circles, tangent to the cradle circle.
    val distanceBetweenCenters = pathRadius + lipRadius
    // A lip center lies lipRadius below the cradle center, and the circles touch when their
    // centers are pathRadius + lipRadius apart, so this is the remaining leg. For pathRadius 34 px
    // and lipRadius 8 px: sqrt(42² − 8²) = sqrt(1700) ≈ 41.2 px. The coerce keeps sqrt from
    // returning NaN on a negative value.
    val tangentDistance = sqrt(
        (distanceBetweenCenters * distanceBetweenCenters - lipRadius * lipRadius).coerceAtLeast(0f)
    )

    val leftLipX = cx - tangentDistance
    val rightLipX = cx + tangentDistance
    // Radians to degrees.
    val lipSweep = atan(tangentDistance / lipRadius) * 57.295776f
    // lipSweep is the angle at a lip center from straight up to the tangent point, about 79.0° in
    // the example. Its complement, about 11.0°, places the tangent points that far below the
    // horizontal through the cradle center. A zero lipRadius gives 90° and an offset of 0, a
    // half-circle cradle.
    val pathArcOffset = 90f - lipSweep

    return CradleGeometry(
        cradleRadius = pathRadius,
        lipRadius = lipRadius,
        middle = cx,
        leftLipX = leftLipX,
        rightLipX = rightLipX,
        lipArc = lipSweep,
        cradleArcOffset = pathArcOffset
    )
}

/**
 * Appends the notch left to right: left lip down into the cradle, the cradle arc through its
 * lowest point, then the right lip back up to (rightLipX, topY). Angles start at 0° pointing right
 * and grow clockwise on screen because y grows downward. With forceMoveTo false, each arcTo first
 * draws a straight line from the path's current point to the arc's start.
 */
internal fun Path.addCradleArcs(
    cradle: CradleGeometry,
    topY: Float
) {
    // Starts at 270°, the top of the left lip (leftLipX, topY), and sweeps lipArc clockwise to the
    // tangent point, 349° in the example.
    arcTo(
        rect = Rect(
            left = cradle.leftLipX - cradle.lipRadius,
            top = topY,
            right = cradle.leftLipX + cradle.lipRadius,
            bottom = topY + 2f * cradle.lipRadius
        ),
        startAngleDegrees = 270f,
        sweepAngleDegrees = cradle.lipArc,
        forceMoveTo = false
    )

    // Bounds the cradle circle around (middle, topY). It starts at the left tangent point, 180° −
    // offset (169°), and the negative sweep 2·offset − 180° (−158°) runs counter-clockwise through
    // 90°, the circle's bottom, to the right tangent point.
    arcTo(
        rect = Rect(
            left = cradle.middle - cradle.cradleRadius,
            top = topY - cradle.cradleRadius,
            right = cradle.middle + cradle.cradleRadius,
            bottom = topY + cradle.cradleRadius
        ),
        startAngleDegrees = 180f - cradle.cradleArcOffset,
        sweepAngleDegrees = (2f * cradle.cradleArcOffset) - 180f,
        forceMoveTo = false
    )

    // Mirrors the left lip: starts at the right tangent point, 270° − lipArc, and sweeps clockwise
    // up to the top of the right lip on y = topY.
    arcTo(
        rect = Rect(
            left = cradle.rightLipX - cradle.lipRadius,
            top = topY,
            right = cradle.rightLipX + cradle.lipRadius,
            bottom = topY + 2f * cradle.lipRadius
        ),
        startAngleDegrees = 270f - cradle.lipArc,
        sweepAngleDegrees = cradle.lipArc,
        forceMoveTo = false
    )
}
