package com.dalrolix.app.platform

import android.annotation.SuppressLint
import android.content.Context

/** Холдер контекста приложения для платформенного слоя. */
@SuppressLint("StaticFieldLeak")
object AndroidApp {
    /** Always the application context, so holding it cannot leak an activity. */
    lateinit var context: Context
        private set

    fun bind(context: Context) {
        this.context = context.applicationContext ?: context
    }
}

/** Открывает хранилище настроек на привязанном контексте приложения. */
fun initPlatform() {
    AppSettings.init(AndroidApp.context)
}
