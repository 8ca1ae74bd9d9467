package com.dalrolix.app.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Единый канал сообщений пользователю для общего кода: текущее сообщение или `null`,
 * если показывать нечего.
 */
object UserMessages {
    private val _current = MutableStateFlow<String?>(null)
    val current: StateFlow<String?> = _current.asStateFlow()

    /**
     * StateFlow keeps one value: a new message replaces an unshown one, and equal text is not
     * emitted again.
     */
    fun show(text: String) { _current.value = text }
    fun dismiss() { _current.value = null }
}
