package com.dalrolix.app.platform

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import com.dalrolix.app.data.manager.OrderAttachmentStore
import java.io.ByteArrayOutputStream

/** Системная кнопка «Назад». */
@Composable
fun AppBackHandler(enabled: Boolean = true, onBack: () -> Unit) = BackHandler(enabled, onBack)

/**
 * Системный выбор документа. Возвращает функцию, открывающую picker; [onPicked] получает файл
 * (отмена выбора ничего не вызывает). Файл больше [OrderAttachmentStore.MAX_BYTES] не читается
 * целиком и приходит с `tooLarge = true`.
 */
@Composable
fun rememberOpenFilePicker(onPicked: (PickedFile) -> Unit): () -> Unit {
    val context = LocalContext.current
    val currentOnPicked = rememberUpdatedState(onPicked)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) readPickedFile(context, uri)?.let { currentOnPicked.value(it) }
    }
    return { launcher.launch(arrayOf("*/*")) }
}

private fun readPickedFile(context: Context, uri: Uri): PickedFile? {
    val resolver = context.contentResolver
    var name = uri.lastPathSegment.orEmpty()
    var size = -1L
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
        if (c.moveToFirst()) {
            c.getString(0)?.let { name = it }
            if (!c.isNull(1)) size = c.getLong(1)
        }
    }
    val mime = resolver.getType(uri).orEmpty()
    if (size > OrderAttachmentStore.MAX_BYTES) return PickedFile(name, mime, ByteArray(0), tooLarge = true)
    // The size column may be missing: read at most one byte past the limit to tell.
    val bytes = runCatching {
        resolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (out.size() <= OrderAttachmentStore.MAX_BYTES) {
                val n = input.read(buffer)
                if (n < 0) break
                out.write(buffer, 0, n)
            }
            out.toByteArray()
        }
    }.getOrNull() ?: return null
    if (bytes.size > OrderAttachmentStore.MAX_BYTES) return PickedFile(name, mime, ByteArray(0), tooLarge = true)
    return PickedFile(name, mime, bytes)
}

/**
 * Запрашивает доступ к журналу звонков, контактам и уведомлениям при входе в композицию.
 * [onResult] получает true, если выдан доступ к журналу звонков или контактам (синхронизации
 * с устройством есть что читать).
 */
@Composable
fun DevicePermissionEffect(onResult: (granted: Boolean) -> Unit) {
    val currentOnResult = rememberUpdatedState(onResult)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        currentOnResult.value(
            result[Manifest.permission.READ_CALL_LOG] == true || result[Manifest.permission.READ_CONTACTS] == true
        )
    }
    LaunchedEffect(Unit) {
        val permissions = buildList {
            add(Manifest.permission.READ_CALL_LOG)
            add(Manifest.permission.READ_CONTACTS)
            add(Manifest.permission.WRITE_CONTACTS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        launcher.launch(permissions.toTypedArray())
    }
}
