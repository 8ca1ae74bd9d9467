/*
 * One CompositionLocal switches animations off. Each helper reads it and returns the animated
 * variant or an instant one.
 */
package com.dalrolix.app.ui.theme

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf

/**
 * Defaults to true, so animations stay on unless an ancestor provides false.
 */
val LocalAnimationsEnabled = compositionLocalOf { true }

@Composable
fun motionEnabled(): Boolean = LocalAnimationsEnabled.current

/**
 * When disabled, snap() jumps straight to the target value instead of running a durationMillis
 * tween.
 */
@Composable
fun <T> motionSpec(durationMillis: Int = 300): FiniteAnimationSpec<T> =
    if (LocalAnimationsEnabled.current) tween(durationMillis) else snap()

@Composable
fun motionEnter(animated: EnterTransition): EnterTransition =
    if (LocalAnimationsEnabled.current) animated else EnterTransition.None

@Composable
fun motionExit(animated: ExitTransition): ExitTransition =
    if (LocalAnimationsEnabled.current) animated else ExitTransition.None
