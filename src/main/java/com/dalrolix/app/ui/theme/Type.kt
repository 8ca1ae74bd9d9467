package com.dalrolix.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.dalrolix.app.generated.resources.Res
import com.dalrolix.app.generated.resources.unbounded_title
import org.jetbrains.compose.resources.Font

/**
 * App title font — Unbounded (ExtraBold), loaded from the bundled font resource.
 * Read via `AppTitleFontFamily`; falls back to FontFamily.Default when no provider is present.
 */
val LocalAppTitleFontFamily: ProvidableCompositionLocal<FontFamily> = staticCompositionLocalOf<FontFamily> { FontFamily.Default }

/**
 * Only readable from composable code; outside ProvideAppTitleFont this yields FontFamily.Default.
 */
val AppTitleFontFamily: FontFamily @Composable get() = LocalAppTitleFontFamily.current

@Composable
fun ProvideAppTitleFont(content: @Composable () -> Unit) {
    val font = Font(Res.font.unbounded_title, FontWeight.ExtraBold)
    // Keyed on font so the same FontFamily is reused across recompositions; because the local is
    // static, a new instance would recompose everything under content.
    val family = remember(font) { FontFamily(font) }
    CompositionLocalProvider(
        LocalAppTitleFontFamily provides family,
        content = content,
    )
}
