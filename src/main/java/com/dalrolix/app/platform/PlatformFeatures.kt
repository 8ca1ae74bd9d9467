package com.dalrolix.app.platform

/**
 * Единственное место, где различия платформ достигают общего кода. Общие экраны
 * спрашивают здесь, нужно ли им учесть вырез/клавиатуру/жесты, а не выбирают код по
 * платформе.
 */
object PlatformFeatures {
    /** Журнал звонков доступен. */
    val hasCallLog: Boolean = true

    val enableBringIntoViewOnFocus: Boolean = true

    /** Дополнительное виртуальное поднятие контента над клавиатурой не требуется. */
    val keyboardOverlapDp: Int = 0

    /**
     * Zero adds no minimum beyond the insets the system reports.
     */
    val minTopInsetDp: Int = 0
    val minBottomInsetDp: Int = 0

    val useReportedNavigationBars: Boolean = true

    /** Длительность показа сплэша. */
    val splashDurationMs: Long = 3_500

    /** Запрашивать доступ к контактам при запуске. */
    val promptContactsOnLaunch: Boolean = true
}
