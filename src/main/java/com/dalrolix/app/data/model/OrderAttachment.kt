package com.dalrolix.app.data.model

import com.dalrolix.app.platform.newId

/** Присоединённый к заказу файл. */
data class OrderAttachment(
    val id: String = newId(),
    val fileName: String,
    val mimeType: String = "application/octet-stream",
    val sizeBytes: Long = 0L,
)
