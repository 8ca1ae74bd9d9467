package com.dalrolix.app.platform

/** Файл, выбранный пользователем через системный file picker. */
class PickedFile(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
    val tooLarge: Boolean = false,
)
