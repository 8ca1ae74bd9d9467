package com.dalrolix.app.platform

import android.app.Application

/**
 * `Application` подкласс, который привязывает холдер контекста и инициализирует платформу
 * при старте приложения.
 */
class DeloviApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Bound before initPlatform so anything reading AndroidApp.context during init sees this
        // application.
        AndroidApp.bind(this)
        initPlatform()
        initCrashlyticsIfPresent()
    }

    /**
     * Firebase Crashlytics инициализируется через рефлексию: при наличии SDK — получаем его
     * экземпляр; при отсутствии `Class.forName` бросает исключение, и мы молча идём дальше —
     * приложение стартует без Crashlytics.
     */
    private fun initCrashlyticsIfPresent() {
        // runCatching also swallows failures from getMethod or invoke, not just a missing class.
        runCatching {
            val crashlytics = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics")
            val getInstance = crashlytics.getMethod("getInstance")
            getInstance.invoke(null)
        }
    }
}
