/*
 * Draws the attachments section of an order in two layouts, a padded form block and a bare card
 * block, and both reuse the same private file-row list and attach button. The caller owns the
 * attachment list, the error text and every callback, so these composables only render state and
 * report taps. The two flags decide which controls appear. formatAttachmentSize turns byte counts
 * into labels, and attachmentImportError turns an OrderAttachmentStore import result into the
 * message that is later passed back in as error.
 */
package com.dalrolix.app.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrolix.app.data.manager.OrderAttachmentStore
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.OrderAttachment
import com.dalrolix.app.ui.theme.tr

/**
 * Form variant wrapped in its own full-width padded Column. Unlike the card block, it shows the
 * size hint even when canAdd is false.
 */
@Composable
fun OrderAttachmentsFormBlock(
    attachments: List<OrderAttachment>,
    error: String?,
    onAdd: () -> Unit,
    onOpen: (OrderAttachment) -> Unit,
    onRemove: (OrderAttachment) -> Unit,
    canAdd: Boolean = true,
    canRemove: Boolean = true
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title's weight(1f) takes up the spare width, which pushes the count to the row's far
        // end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = tr("Файлы", "Files", "文件"),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The count is left out for an empty list, so "0" never appears next to the title.
            if (attachments.isNotEmpty()) {
                Text(
                    text = attachments.size.toString(),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Text(
            text = tr("Любые файлы, каждый до 5 МБ", "Any files, each up to 5 MB", "任意文件，单个最大 5 MB"),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
            fontSize = 12.sp
        )

        // Spacing is added only together with the content it separates, so an empty or read-only
        // section has no stray gaps.
        if (attachments.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            AttachmentItems(attachments, onOpen, onRemove, canRemove)
        }

        if (canAdd) {
            Spacer(Modifier.height(8.dp))
            AttachFileButton(onClick = onAdd)
        }

        // The error is tied to canAdd because it reports a failed add. A blank or null message
        // shows nothing.
        if (canAdd && !error.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * "Files" card for the order details, plus the action to add one.
 * [canAdd] hides the size hint, the picker button and the error;
 * [canRemove] hides the per-file remove button.
 */
@Composable
fun OrderAttachmentsCardBlock(
    attachments: List<OrderAttachment>,
    error: String?,
    onAdd: () -> Unit,
    onOpen: (OrderAttachment) -> Unit,
    onRemove: (OrderAttachment) -> Unit,
    canAdd: Boolean = true,
    canRemove: Boolean = true
) {
    // These elements are emitted straight into the calling layout, with no container of their own,
    // so the caller's layout decides how they stack.
    Text(
        text = tr("Файлы", "Files", "文件"),
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
    Spacer(Modifier.height(4.dp))
    if (canAdd) {
        Text(
            text = tr("Любые файлы, каждый до 5 МБ", "Any files, each up to 5 MB", "任意文件，单个最大 5 MB"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    }
    if (attachments.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        AttachmentItems(attachments, onOpen, onRemove, canRemove)
    }
    if (canAdd) {
        Spacer(Modifier.height(12.dp))
        AttachFileButton(onClick = onAdd)
    }
    if (canAdd && !error.isNullOrBlank()) {
        Spacer(Modifier.height(8.dp))
        Text(
            text = error,
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Renders one tappable row per attachment. A tap on the row body calls onOpen, and a tap on the
 * close button calls onRemove for that same attachment.
 */
@Composable
private fun AttachmentItems(
    attachments: List<OrderAttachment>,
    onOpen: (OrderAttachment) -> Unit,
    onRemove: (OrderAttachment) -> Unit,
    canRemove: Boolean = true
) {
    attachments.forEach { attachment ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable { onOpen(attachment) }
                .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.AutoMirrored.Filled.InsertDriveFile,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The weighted column takes the width left after the icon and the optional close
            // button, so long names are cut short rather than pushing the button out.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp)
            ) {
                Text(
                    text = attachment.fileName,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = formatAttachmentSize(attachment.sizeBytes),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
            // The close button handles its own tap, so removing a file does not also trigger the
            // row's onOpen.
            if (canRemove) {
                IconButton(
                    onClick = { onRemove(attachment) },
                    modifier = Modifier.size(36.dp)
                ) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = tr("Удалить", "Remove", "删除"),
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

/**
 * A full-width tappable row in the same rounded style as the file rows. It only forwards the tap,
 * and picking the file is left to the caller.
 */
@Composable
private fun AttachFileButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Text(
            text = tr("Прикрепить файл", "Attach file", "添加文件"),
            modifier = Modifier.padding(start = 10.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Chooses the unit by byte range. The KB branch truncates through integer division, so 1536 bytes
 * shows as "1 KB" and 1048575 bytes as "1023 KB".
 */
@Composable
fun formatAttachmentSize(bytes: Long): String = when {
    bytes < 1024 -> tr("$bytes Б", "$bytes B", "$bytes B")
    bytes < 1024 * 1024 -> {
        val kb = bytes / 1024
        tr("$kb КБ", "$kb KB", "$kb KB")
    }
    else -> {
        // Megabytes rounded to one decimal place.
        val tenths = Math.rint(bytes / (1024.0 * 1024.0) * 10).toLong()
        // Splits the rounded tenths into whole and decimal digits. For example, 5000000 bytes is
        // about 4.77 MB, which gives 47.68 tenths, rounds to 48, and prints as "4.8".
        val mb = "${tenths / 10}.${tenths % 10}"
        tr("$mb МБ", "$mb MB", "$mb MB")
    }
}

/**
 * Not composable, so it can run inside ordinary callbacks once an import returns, which is why it
 * takes the language explicitly. A null result means there is no error to show. The when has no
 * else branch, so a new ImportResult case will not compile until it gets a message here.
 */
fun attachmentImportError(result: OrderAttachmentStore.ImportResult, lang: AppLanguage): String? =
    when (result) {
        is OrderAttachmentStore.ImportResult.Ok -> null
        OrderAttachmentStore.ImportResult.TooLarge ->
            lang.tr("Файл больше 5 МБ", "File is larger than 5 MB", "文件超过 5 MB")
        OrderAttachmentStore.ImportResult.Failed ->
            lang.tr("Не удалось прикрепить файл", "Could not attach the file", "无法添加文件")
    }
