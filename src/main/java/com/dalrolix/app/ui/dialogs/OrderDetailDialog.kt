package com.dalrolix.app.ui.dialogs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderFormSettings
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.platform.AppBackHandler
import com.dalrolix.app.platform.rememberOpenFilePicker
import com.dalrolix.app.ui.theme.AppConfirmDialog
import com.dalrolix.app.ui.theme.LocalAnimationsEnabled
import com.dalrolix.app.ui.theme.appFieldColors
import com.dalrolix.app.ui.theme.motionEnter
import com.dalrolix.app.ui.theme.motionExit
import com.dalrolix.app.ui.theme.tr

// Shows an order with its remembered dialog state and field values, laid out as the content
// surface, the delete confirmation, the status dialog and the animated money overlay.
@Composable
fun OrderDetailDialog(
    order: Order,
    currentLanguage: AppLanguage = AppLanguage.RU,
    formSettings: OrderFormSettings = OrderFormSettings(),
    existingOrders: List<Order> = emptyList(),
    onDismiss: () -> Unit,
    onStatusChange: (OrderStatus) -> Unit,
    onUpdateOrder: (Order) -> Unit,
    onGenerateInvoice: (Order) -> String,
    onDelete: () -> Unit
) {
    val haptic = LocalHapticFeedback.current
    val motion = LocalAnimationsEnabled.current
    val isCompleted = order.status == OrderStatus.COMPLETED
    
    val fieldColors = appFieldColors()
    val fieldShape = RoundedCornerShape(16.dp)

    // These flags have no key, so they survive a change of order.id. Edit mode is only forced off
    // for completed orders.
    val isEditMode = remember { mutableStateOf(false) }
    val showConfirmationDialog = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val triggerFloatingMoneyAnim = remember { mutableStateOf(false) }

    // Field values are keyed on order.id, so a new copy of the same order does not overwrite edits
    // in progress. Only a different id reloads them from the order.
    val title = remember(order.id) { mutableStateOf(order.title) }
    val description = remember(order.id) { mutableStateOf(order.description) }
    val clientName = remember(order.id) { mutableStateOf(order.clientName) }
    val clientPhone = remember(order.id) { mutableStateOf(order.clientPhone) }
    val address = remember(order.id) { mutableStateOf(order.address) }
    // laborFee is held in hundredths and shown in whole units, so the remainder is dropped: 150000
    // shows "1500" and 12345 shows "123". A zero fee shows an empty field instead of "0".
    val laborFeeStr = remember(order.id) { mutableStateOf(if (order.laborFee == 0L) "" else (order.laborFee / 100).toString()) }
    
    // Поля для редактирования
    val warranty = remember(order.id) { mutableStateOf(order.warranty) }
    val equipmentModel = remember(order.id) { mutableStateOf(order.equipmentModel) }
    val scheduledDate = remember(order.id) { mutableStateOf(order.scheduledDate) }
    val scheduledTime = remember(order.id) { mutableStateOf(order.scheduledTime) }
    val extraFields = remember(order.id) { mutableStateOf(order.extraFields) }
    // Keyed on order.id so an attach error does not carry over to another order.
    val attachError = remember(order.id) { mutableStateOf<String?>(null) }

    val attachmentScope = rememberCoroutineScope()

    // Switching to a completed order turns edit mode off.
    LaunchedEffect(isCompleted) {
        // The effect also runs on first composition, so a dialog opened on a completed order never
        // starts in edit mode.
        if (isCompleted) isEditMode.value = false
    }

    val pickAttachment = rememberOpenFilePicker { file ->
        onAttachmentPicked(isCompleted, order, onUpdateOrder, currentLanguage, attachError, file)
    }

    // The handler is rebuilt only when onDismiss changes. isEditMode is the same state holder on
    // every recomposition, so capturing it once is enough.
    val handleBack = remember(onDismiss) { { onBackPressed(onDismiss, isEditMode) } }

    AppBackHandler(
        onBack = handleBack
    )

    // Box draws its children in order, so the dialogs and the money overlay sit above the content
    // surface.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            orderDetailContent(onDismiss, isCompleted, haptic, laborFeeStr, onUpdateOrder, title, description, clientName, clientPhone, address, order, warranty, equipmentModel, scheduledDate, scheduledTime, extraFields, onGenerateInvoice, isEditMode, formSettings, existingOrders, fieldShape, fieldColors, currentLanguage, onStatusChange, showConfirmationDialog, pickAttachment, attachmentScope, attachError, confirmDelete)
        }

        // The flag is cleared before onDelete, so the dialog closes whatever onDelete does.
        if (confirmDelete.value) {
            AppConfirmDialog(
                title = tr("Удалить заказ?", "Delete order?", "删除订单？"),
                text = tr(
                    "Заказ и все связанные с ним данные (оплаты, вложения) будут удалены безвозвратно. Он перестанет учитываться в статистике.",
                    "The order and all related data (payments, attachments) will be permanently deleted. It will no longer count in statistics.",
                    "订单及其所有相关数据（付款、附件）将被永久删除，不再计入统计。"
                ),
                confirmText = tr("Удалить", "Delete", "删除"),
                dismissText = tr("Отмена", "Cancel", "取消"),
                onConfirm = {
                    confirmDelete.value = false
                    onDelete()
                },
                onDismiss = { confirmDelete.value = false }
            )
        }

        if (showConfirmationDialog.value) {
            val surfaceColor = MaterialTheme.colorScheme.surface
            AlertDialog(
                onDismissRequest = { showConfirmationDialog.value = false },
                confirmButton = { statusDialogConfirm(onStatusChange, motion, showConfirmationDialog, isEditMode, triggerFloatingMoneyAnim) },
                dismissButton = { statusDialogDismiss(showConfirmationDialog) },
                title = { statusDialogTitle() },
                text = { statusDialogText(order) },
                containerColor = surfaceColor
            )
        }

        // The 60dp bottom padding on a centered child lifts the overlay 30dp above the center.
        AnimatedVisibility(
            visible = triggerFloatingMoneyAnim.value,
            enter = motionEnter(slideInVertically(initialOffsetY = ::slideInOffset) + fadeIn()),
            exit = motionExit(slideOutVertically(targetOffsetY = ::slideOutOffset) + fadeOut()),
            modifier = Modifier.align(Alignment.Center).padding(bottom = 60.dp)
        ) {
            floatingMoneyContent(triggerFloatingMoneyAnim, order)
        }
    }
}
