package com.dalrolix.app.data.repository

import com.dalrolix.app.data.manager.OrderAttachmentStore
import com.dalrolix.app.platform.AppDispatchers

import kotlinx.coroutines.withContext

/**
 * Only the attachment folder is removed here; the in-memory order list is untouched.
 */
internal suspend fun AppRepository.deleteOrder(orderId: String) {
    // Удаление папки с вложениями заказа на IO-диспетчере.
    withContext(AppDispatchers.io) {
        OrderAttachmentStore.deleteOrderFolder(orderId)
    }
}
