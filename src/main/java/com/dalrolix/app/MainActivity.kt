package com.dalrolix.app

import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.toArgb
import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.model.AppTheme
import com.dalrolix.app.data.repository.AppRepository
import com.dalrolix.app.platform.AndroidApp
import com.dalrolix.app.platform.initPlatform
import com.dalrolix.app.ui.screens.checkAndNotifyAllAchievements
import com.dalrolix.app.ui.theme.DarkBackground
import com.dalrolix.app.ui.theme.LightBackground

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forca orientacao vertical.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The application context is bound before initPlatform and every later platform call in
        // this method.
        AndroidApp.bind(applicationContext)
        initPlatform()

        // Aplica as cores do tema ANTES do setContent ser chamado.
        val themeMode = AppPreferences.loadTheme().forPreApp()
        // Any theme other than LIGHT gets the dark background. It is applied to the window before
        // setContent so the first frame shows no mismatched color.
        val bg = if (themeMode == AppTheme.LIGHT) LightBackground.toArgb() else DarkBackground.toArgb()
        window.setBackgroundDrawable(ColorDrawable(bg))
        window.statusBarColor = bg
        window.navigationBarColor = bg

        // Registra a abertura do app antes da UI renderizar.
        AppPreferences.recordAppOpen()

        // The repository is initialized before setContent, so App() reads the state it loads.
        AppRepository.instance.init()

        setContent {
            App()
        }
    }

    override fun onPause() {
        // Grava os saves pendentes antes de pausar.
        AppRepository.instance.flushPendingSaves()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Atualiza a abertura e verifica conquistas novas a cada reabertura.
        AppPreferences.recordAppOpen()
        // The counts are read from the repository's current values on every resume.
        checkAndNotifyAllAchievements(
            AppRepository.instance.orders.value.size,
            AppRepository.instance.clients.value.size
        )
    }
}
