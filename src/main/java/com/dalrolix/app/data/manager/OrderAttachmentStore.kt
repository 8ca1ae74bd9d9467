package com.dalrolix.app.data.manager

import com.dalrolix.app.data.model.OrderAttachment
import com.dalrolix.app.platform.AppFiles
import com.dalrolix.app.platform.PickedFile

/**
 * Файловое хранилище вложений заказов.
 *
 * Раскладка:
 *   <filesDir>/order_attachments/<orderId>/<attachmentId>
 *
 * Открытие вложения в системном приложении — [AppFiles.openFile].
 */
object OrderAttachmentStore {

    /** Максимальный размер одного вложения. */
    const val MAX_BYTES = 5L * 1024 * 1024

    private const val DIR_NAME = "order_attachments"

    /**
     * Outcome of importFile. Failed covers any exception while writing.
     */
    sealed class ImportResult {
        data class Ok(val attachment: OrderAttachment) : ImportResult()
        /** Файл больше [MAX_BYTES]. */
        data object TooLarge : ImportResult()

        /** Не удалось сохранить файл. */
        data object Failed : ImportResult()
    }

    // === Импорт/экспорт ===

    /**
     * Принимает выбранный файл, проверяет размер и сохраняет его
     * в хранилище вложений.
     */
    fun importFile(orderId: String, file: PickedFile): ImportResult {
        // The size limit is checked before anything touches disk. MAX_BYTES is 5 * 1024 * 1024 =
        // 5,242,880 bytes. tooLarge covers files the picker refused to read in full.
        if (file.tooLarge || file.bytes.size > MAX_BYTES) return ImportResult.TooLarge

        // Both separators are stripped, so "a/b\c.pdf" becomes "c.pdf". The name is only kept as
        // metadata, since the stored file is named by attachment id. A blank name becomes "file".
        val rawName = file.fileName
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .trim().takeIf { it.isNotBlank() } ?: "file"
        val mime = file.mimeType.takeIf { it.isNotBlank() } ?: "application/octet-stream"
        val attachment = OrderAttachment(
            fileName = rawName,
            mimeType = mime,
            sizeBytes = file.bytes.size.toLong()
        )
        // Any exception here yields Failed. A directory created by mkdirs may remain afterwards.
        return try {
            val dest = fileFor(orderId, attachment.id)
            AppFiles.mkdirs(dirFor(orderId))
            AppFiles.writeBytes(dest, file.bytes)
            ImportResult.Ok(attachment)
        } catch (_: Exception) {
            ImportResult.Failed
        }
    }

    /** Удаляет файл вложения с устройства. */
    fun delete(orderId: String, attachmentId: String) {
        AppFiles.delete(fileFor(orderId, attachmentId))
    }

    /** Удаляет все вложения конкретного заказа (папку заказа целиком). */
    fun deleteOrderFolder(orderId: String) {
        AppFiles.deleteRecursively(dirFor(orderId))
    }

    /** Удаляет все вложения всех заказов. */
    fun deleteAll() {
        AppFiles.deleteRecursively(AppFiles.join(AppFiles.filesDir(), DIR_NAME))
    }

    /** Открывает файл в подходящем системном приложении. */
    fun open(orderId: String, attachment: OrderAttachment): Boolean {
        val path = fileFor(orderId, attachment.id)
        if (!AppFiles.exists(path)) return false
        val mime = attachment.mimeType.takeIf { it.isNotBlank() && it != "application/octet-stream" }
        return AppFiles.openFile(
            absolutePath = path,
            mimeType = mime ?: "*/*",
            displayName = attachment.fileName
        )
    }

    fun exists(orderId: String, attachmentId: String): Boolean =
        AppFiles.exists(fileFor(orderId, attachmentId))

    /** Читает все байты вложения. */
    fun readBytes(orderId: String, attachmentId: String): ByteArray =
        AppFiles.readBytes(fileFor(orderId, attachmentId))

    /** Записывает байты вложения. */
    fun saveBytes(orderId: String, attachmentId: String, bytes: ByteArray) {
        AppFiles.mkdirs(dirFor(orderId))
        AppFiles.writeBytes(fileFor(orderId, attachmentId), bytes)
    }

    // === Внутренние пути ===

    private fun dirFor(orderId: String): String =
        AppFiles.join(AppFiles.filesDir(), DIR_NAME, orderId)

    /**
     * The path depends only on orderId and attachmentId. Saving again with the same pair
     * overwrites the file.
     */
    private fun fileFor(orderId: String, attachmentId: String): String =
        AppFiles.join(dirFor(orderId), attachmentId)
}
