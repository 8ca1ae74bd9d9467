/*
 * Opens an order attachment in two steps: the repository first makes the file available, then the
 * attachment store opens it, and a localized error message is shown if either step fails.
 */
package com.dalrolix.app.ui.dialogs

import com.dalrolix.app.data.manager.OrderAttachmentStore
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderAttachment
import com.dalrolix.app.data.repository.AppRepository
import com.dalrolix.app.platform.showAppMessage
import com.dalrolix.app.ui.theme.tr

internal suspend fun openOrderAttachment(order: Order, attachment: OrderAttachment, currentLanguage: AppLanguage) {
    val ensured = AppRepository.instance.ensureAttachmentAvailable(order.id, attachment.id)
    // The short-circuiting && skips the open call whenever the ensure step returns false.
    val opened = ensured && OrderAttachmentStore.open(order.id, attachment)
    if (!opened) showAppMessage(currentLanguage.tr("Не удалось открыть файл", "Could not open the file", "无法打开文件"))
}
