/*
 * Float measurements of the FAB cradle, built by cradleGeometry and read when the cutout path is
 * drawn.
 */
package com.dalrolix.app.ui.navigation

internal data class CradleGeometry(
    val cradleRadius: Float,
    val lipRadius: Float,
    val middle: Float,
    val leftLipX: Float,
    val rightLipX: Float,
    val lipArc: Float,
    val cradleArcOffset: Float
)
