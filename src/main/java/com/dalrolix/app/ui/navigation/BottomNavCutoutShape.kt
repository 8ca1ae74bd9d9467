/*
 * Builds the bar's outline as one closed path with rounded top corners and a cradle dip in the top
 * edge. Cradle positions come from density.cradleGeometry, and addCradleArcs draws the dip itself.
 * The path goes up the left side, right along the top and down the right side, then closes along
 * the bottom.
 */
package com.dalrolix.app.ui.navigation

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

internal data class BottomNavCutoutShape(
    private val topCornerRadius: Dp,
    private val fabRadius: Dp,
    private val cradleGap: Dp,
    private val cradleCornerRadius: Dp
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val outerPath = Path()
        val topRadius = with(density) { topCornerRadius.toPx() }
        // Lip X positions are in pixels, matching size.
        val geometry = density.cradleGeometry(size.width, fabRadius, cradleGap, cradleCornerRadius)

        outerPath.apply {
            // Bottom-left
            moveTo(0f, size.height)
            // Each top corner is a quadratic Bézier with its control point at the true corner,
            // which gives a rounded corner rather than an exact circular arc.
            lineTo(0f, topRadius)

            // Top-left corner
            quadraticBezierTo(0f, 0f, topRadius, 0f)

            // Around FAB cradle (flat top bar)
            lineTo(geometry.leftLipX, 0f)
            // The top edge resumes at width minus topRadius after the arcs.
            addCradleArcs(geometry, 0f)
            lineTo(size.width - topRadius, 0f)

            // Top-right corner
            quadraticBezierTo(size.width, 0f, size.width, topRadius)

            // Bottom-right
            lineTo(size.width, size.height)
            // close() draws the bottom edge back to (0, height), so the bottom corners stay
            // square.
            close()
        }

        return Outline.Generic(outerPath)
    }
}
