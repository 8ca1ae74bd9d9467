package com.dalrolix.app.platform

import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider

/**
 * Выравнивает иконки/текст системных баров (статус-бар, навигация) под яркость темы
 * приложения, а не системы. [isLight] выбирает светлый или тёмный стиль баров,
 * [background] — цвет фона под системными барами.
 */
@Composable
fun ApplySystemBars(isLight: Boolean, background: Color) {
    val view = LocalView.current
    val bg = background.toArgb()
    // The effect is keyed on the ARGB int, so it reruns only when the colour or the brightness
    // changes.
    DisposableEffect(isLight, bg) {
        val activity = view.context.findComponentActivity()
        // light() takes a scrim and a dark scrim; passing bg for both keeps one colour in either
        // system mode.
        val style = if (isLight) SystemBarStyle.light(bg, bg) else SystemBarStyle.dark(bg)
        activity?.let {
            it.enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
            // Фон окна красится в тот же цвет, что и системные бары.
            it.window.setBackgroundDrawable(ColorDrawable(bg))
        }
        // Nothing is restored on dispose, so the last applied style stays on the window.
        onDispose {}
    }
}

/**
 * Снимает с окна диалога флаг `FLAG_DIM_BEHIND`, чтобы система не добавляла собственное
 * затемнение под диалогом.
 */
@Composable
fun AppDialogNoDim() {
    val view = LocalView.current
    SideEffect {
        // Only a dialog's view parent implements DialogWindowProvider; anywhere else this does
        // nothing.
        val provider = view.parent as? DialogWindowProvider
        provider?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }
}

/**
 * Unwraps ContextWrapper layers until an activity is found; returns null if there is none.
 */
private fun Context.findComponentActivity(): ComponentActivity? {
    var ctx: Context? = this
    while (ctx is ContextWrapper) {
        if (ctx is ComponentActivity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
