/*
 * Shows a full-screen splash with the app title and a thin progress bar that fills from left to
 * right over a duration read from PlatformFeatures. An Animatable holds progress from 0 to 1 and
 * is driven by a LaunchedEffect keyed on that duration. The inner bar reads the value as its width
 * fraction, so each animation frame recomposes the bar.
 */
package com.dalrolix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrolix.app.platform.PlatformFeatures

// Delay before the progress bar starts filling.
private const val SPLASH_PROGRESS_DELAY_MS = 220

@Composable
fun DeloviSplashScreen(modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    // remember keeps one Animatable across recompositions; without it every recomposition would
    // create a new one starting at 0.
    val progress = remember { Animatable(0f) }
    val durationMs = PlatformFeatures.splashDurationMs

    // Keyed on durationMs, so a new duration restarts the effect, and snapTo resets the bar to
    // empty before it fills again.
    LaunchedEffect(durationMs) {
        progress.snapTo(0f)
        // Delay plus fill time equals durationMs whenever that value is above 520. For example,
        // 1000 gives a 220 ms wait and then a 780 ms fill. Below 520 the fill is held at 300 ms,
        // so 400 gives 220 + 300 = 520 ms in total.
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = (durationMs - SPLASH_PROGRESS_DELAY_MS)
                    .toInt()
                    .coerceAtLeast(300),
                delayMillis = SPLASH_PROGRESS_DELAY_MS,
                easing = LinearEasing,
            ),
        )
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Delovi",
                color = colors.onBackground,
                fontSize = 42.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-1.1).sp,
            )

            Spacer(modifier = Modifier.height(32.dp))

            // The track is 84 by 3 dp in onBackground at 12% alpha, and RoundedCornerShape(50)
            // means 50 percent corners, which gives pill-shaped ends.
            Box(
                modifier = Modifier
                    .width(84.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(50))
                    .background(colors.onBackground.copy(alpha = 0.12f)),
            ) {
                // coerceIn keeps the fraction within 0 to 1 for fillMaxWidth, and clipping to the
                // same shape rounds the fill's leading edge.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(progress.value.coerceIn(0f, 1f))
                        .clip(RoundedCornerShape(50))
                        .background(colors.primary),
                )
            }
        }
    }
}
