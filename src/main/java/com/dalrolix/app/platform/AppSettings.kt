package com.dalrolix.app.platform

import android.content.Context
import android.content.SharedPreferences

/** Key/value-хранилище настроек поверх SharedPreferences. */
object AppSettings {
    private const val PREFS_NAME = "app_settings"

    @Volatile
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private val sp: SharedPreferences
        get() = prefs ?: AndroidApp.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).also { prefs = it }

    fun getString(key: String): String? = sp.getString(key, null)

    /** A null value removes the key. */
    fun putString(key: String, value: String?) {
        if (value == null) remove(key) else sp.edit().putString(key, value).apply()
    }

    fun getInt(key: String, default: Int): Int = sp.getInt(key, default)
    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()
    fun getLong(key: String, default: Long): Long = sp.getLong(key, default)
    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()
    fun getBoolean(key: String, default: Boolean): Boolean = sp.getBoolean(key, default)
    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
    fun contains(key: String): Boolean = sp.contains(key)
    fun remove(key: String) = sp.edit().remove(key).apply()

    /** Writes pending apply() edits to disk before returning. */
    fun flush() {
        sp.edit().commit()
    }
}
