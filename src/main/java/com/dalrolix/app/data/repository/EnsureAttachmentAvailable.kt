package com.dalrolix.app.data.repository

import com.dalrolix.app.data.manager.OrderAttachmentStore
import com.dalrolix.app.data.network.ServerApi

internal suspend fun AppRepository.ensureAttachmentAvailable(orderId: String, attachmentId: String): Boolean {
    // A local copy is returned without checking authorization.
    if (OrderAttachmentStore.exists(orderId, attachmentId)) return true
    if (!ServerApi.isAuthorized()) return false
    // On a null download nothing is saved and false is returned.
    val data = ServerApi.downloadAttachment(orderId, attachmentId) ?: return false
    OrderAttachmentStore.saveBytes(orderId, attachmentId, data)
    return true
}
