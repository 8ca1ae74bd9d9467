package com.dalrolix.app.ui.dialogs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderFormSettings
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.platform.shareText
import com.dalrolix.app.ui.theme.AccentCoral
import com.dalrolix.app.ui.theme.AccentEmerald
import com.dalrolix.app.ui.theme.formatMoney
import com.dalrolix.app.ui.theme.AppTitleFontFamily
import com.dalrolix.app.ui.theme.tr

private fun onBackClick(onDismiss: () -> Unit, isEditMode: MutableState<Boolean>) {
    goBack(onDismiss, isEditMode)
}

// Saves the edits when already in edit mode, otherwise switches into edit mode.
private fun onEditClick(
    haptic: HapticFeedback,
    isEditMode: MutableState<Boolean>,
    isCompleted: Boolean,
    onUpdateOrder: (Order) -> Unit,
    order: Order,
    laborFeeState: MutableState<String>,
    titleState: MutableState<String>,
    descriptionState: MutableState<String>,
    clientNameState: MutableState<String>,
    clientPhoneState: MutableState<String>,
    addressState: MutableState<String>,
    warrantyState: MutableState<String>,
    equipmentModelState: MutableState<String>,
    scheduledDateState: MutableState<String>,
    scheduledTimeState: MutableState<String>,
    extraFieldsState: MutableState<String>
) {
    // The haptic tick comes before the branch, so both entering edit mode and saving give
    // feedback.
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    // One button serves both actions: the first press enters edit mode and the next press saves.
    if ( readEditMode ( isEditMode ) ) {
        saveEdits ( isCompleted, onUpdateOrder, order, laborFeeState, titleState, descriptionState, clientNameState, clientPhoneState, addressState, warrantyState, equipmentModelState, scheduledDateState, scheduledTimeState, extraFieldsState, isEditMode )
    } else {
        writeEditMode ( isEditMode, true )
    }
}

/**
 * The invoice is built from the order as passed in, not from the edit fields, so unsaved edits are
 * not in it.
 */
private fun onInvoiceClick(onGenerateInvoice: (Order) -> String, order: Order) {
    val invoiceText = onGenerateInvoice ( order )
    shareText ( invoiceText )
}

@Composable
fun ColumnScope.orderDetailContent(
    titleState: MutableState<String>,
    fieldShape: RoundedCornerShape,
    fieldColors: TextFieldColors,
    formSettings: OrderFormSettings,
    descriptionState: MutableState<String>,
    order: Order,
    currentLanguage: AppLanguage,
    isCompleted: Boolean,
    haptic: HapticFeedback,
    onStatusChange: (OrderStatus) -> Unit,
    isEditModeState: MutableState<Boolean>,
    showConfirmationState: MutableState<Boolean>
) {
    // In edit mode only the title and description are shown. The amount and profit appear only in
    // view mode.
    if ( readEditMode ( isEditModeState ) ) {
        OutlinedTextField (
            value = readTitle ( titleState ),
            onValueChange = { writeTitle ( titleState, it ) },
            modifier = Modifier.fillMaxWidth(),
            label = { androidx.compose.material3.Text (tr("Название", "Title", "标题")) },
            singleLine = true,
            shape = fieldShape,
            colors = fieldColors
        )
        // The description field also shows while it holds text, so turning the comment setting off
        // never hides text already written.
        val show = formSettings.comment || readDescription ( descriptionState ).isNotBlank()
        if ( show ) {
            Spacer(Modifier.height(10.dp))
            OutlinedTextField (
                value = readDescription ( descriptionState ),
                onValueChange = { writeDescription ( descriptionState, it ) },
                modifier = Modifier.fillMaxWidth(),
                label = { androidx.compose.material3.Text (tr("Описание работ", "Description", "工作描述")) },
                maxLines = 3,
                shape = fieldShape,
                colors = fieldColors
            )
        }
    } else {
        Row(verticalAlignment = Alignment.Top) {
            // Weight 1 lets the title take the width the amount leaves, so a long title wraps to
            // three lines and is cut off rather than pushing the amount off the row.
            androidx.compose.material3.Text (
                text = order.title.ifBlank { tr("Без названия", "Untitled", "未命名") },
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.width(12.dp))
            androidx.compose.material3.Text (
                text = formatMoney(order.totalRevenue),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 16.sp,
                fontFamily = AppTitleFontFamily,
                fontWeight = FontWeight.ExtraBold
            )
        }
        if ( order.description.isNotBlank() ) {
            Spacer(Modifier.height(6.dp))
            androidx.compose.material3.Text (
                text = order.description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                lineHeight = 18.sp
            )
        }
        // The profit line is hidden only at exactly zero. Negative profit is drawn in coral and
        // positive in emerald.
        if ( order.netProfit != 0L ) {
            Spacer(Modifier.height(6.dp))
            androidx.compose.material3.Text (
                text = tr(
                    "Прибыль " + formatMoney(order.netProfit),
                    "Profit " + formatMoney(order.netProfit),
                    "利润 " + formatMoney(order.netProfit)
                ),
                color = if (order.netProfit >= 0) AccentEmerald else AccentCoral,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    Spacer(Modifier.height(14.dp))
    OrderStatusSelector(
        current = order.status,
        language = currentLanguage,
        enabled = !isCompleted
    ) { newStatus ->
        if ( isCompleted ) return@OrderStatusSelector
        haptic.performHapticFeedback ( HapticFeedbackType.TextHandleMove )
        // Picking the status the order already has does nothing beyond the haptic tick.
        if (newStatus != order.status) {
            // Completing an order needs confirmation first.
            if (newStatus == OrderStatus.COMPLETED) {
                // COMPLETED never reaches onStatusChange at this point; only the confirmation flag
                // is raised, and the order keeps its current status.
                writeShowConfirmationDialog ( showConfirmationState, true )
            } else {
                onStatusChange(newStatus)
            }
        }
    }
    if ( isCompleted ) {
        Spacer(Modifier.height(10.dp))
        androidx.compose.material3.Text (
            text = tr("Заказ завершен - изменения недоступны", "Order completed — changes are unavailable", "订单已完成，无法再修改"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }
}
