package com.dalrolix.app.platform

import com.dalrolix.app.data.model.AppLanguage
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/** Диспетчеры корутин для общего кода. */
object AppDispatchers {
    val io: CoroutineDispatcher = Dispatchers.IO
}

/** Новый уникальный идентификатор модели. */
fun newId(): String = UUID.randomUUID().toString()

/** Язык приложения по языку системы (неизвестный — EN). */
fun systemAppLanguage(): AppLanguage = AppLanguage.fromLocaleTag(Locale.getDefault().toLanguageTag())

/** Форматирование дат в локальном часовом поясе, с названиями месяцев на языке приложения. */
object AppDateFormat {
    fun format(pattern: String, millis: Long, lang: AppLanguage): String =
        SimpleDateFormat(pattern, localeOf(lang)).format(Date(millis))

    fun time(millis: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))

    private fun localeOf(lang: AppLanguage): Locale = when (lang) {
        AppLanguage.RU -> Locale("ru")
        AppLanguage.EN -> Locale.ENGLISH
        AppLanguage.ZH -> Locale.CHINESE
    }
}

/** Показывает сообщение пользователю через [UserMessages]. */
fun showAppMessage(text: String) = UserMessages.show(text)
