package com.dalrolix.app.ui.dialogs

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderAttachment
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.data.model.PaymentStatus
import com.dalrolix.app.data.model.balanceDue
import com.dalrolix.app.data.model.effectivePaid
import com.dalrolix.app.data.model.paymentStatus
import com.dalrolix.app.data.repository.AppRepository
import com.dalrolix.app.ui.theme.AppCard
import com.dalrolix.app.ui.theme.LocalAppLanguage
import com.dalrolix.app.ui.theme.AccentAmber
import com.dalrolix.app.ui.theme.AccentCoral
import com.dalrolix.app.ui.theme.AccentEmerald
import com.dalrolix.app.ui.theme.appChipShape
import com.dalrolix.app.ui.theme.appFieldColors
import com.dalrolix.app.ui.theme.formatMoney
import com.dalrolix.app.ui.theme.tr
import kotlinx.coroutines.delay

// Removes an attachment from storage and from the order, unless the order is completed.
private fun removeAttachment(
    isCompleted: Boolean,
    order: Order,
    onUpdateOrder: (Order) -> Unit,
    attachment: OrderAttachment
) {
    // Completed orders keep their attachments; the call then does nothing and onUpdateOrder is not
    // invoked.
    if (!isCompleted) {
        // Storage is cleared first; the order copy then drops every attachment with the same id.
        AppRepository.getInstance().deleteAttachmentEverywhere(order.id, attachment.id)
        onUpdateOrder(order.copy(attachments = order.attachments.filter { it.id != attachment.id }))
    }
}

private fun requestDeleteConfirmation(haptic: HapticFeedback, confirmDeleteDelegate: MutableState<Boolean>) {
    // The long-press haptic fires before the prompt is shown.
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    confirmDeleteDelegate.value = true
}

/**
 * The flag is cleared before onDelete runs, so the prompt closes whatever onDelete does next.
 */
private fun confirmDelete(onDelete: () -> Unit, confirmDeleteDelegate: MutableState<Boolean>) {
    confirmDeleteDelegate.value = false
    onDelete()
}

private fun dismissDeleteConfirmation(confirmDeleteDelegate: MutableState<Boolean>) {
    confirmDeleteDelegate.value = false
}

private fun dismissCompletionConfirmation(showConfirmationDialogDelegate: MutableState<Boolean>) {
    showConfirmationDialogDelegate.value = false
}

@Composable
private fun CompletionConfirmationText(order: Order) {
    val remaining = balanceDue(order)
    Text(
        if (remaining > 0L) {
            tr(
                "Заказ будет закрыт. Остаток " + formatMoney(remaining) +
                    " останется в долгах — в прибыль попадёт только уже полученное.",
                "The order will be closed. " + formatMoney(remaining) +
                    " stays in debts — profit only includes money already received.",
                "订单将关闭。剩余 " + formatMoney(remaining) + " 记为欠款，利润只计入已收款。"
            )
        } else {
            tr(
                "Заказ будет закрыт. После этого карточку нельзя будет изменить, оплату — можно.",
                "The order will be closed. After that the card cannot be edited, but payment still can.",
                "订单将关闭。之后无法再改卡片，但仍可登记付款。"
            )
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

@Composable
private fun CompletionConfirmButton(
    onStatusChange: (OrderStatus) -> Unit,
    motion: Boolean,
    showConfirmationDialogDelegate: MutableState<Boolean>,
    isEditModeDelegate: MutableState<Boolean>,
    triggerFloatingMoneyAnimDelegate: MutableState<Boolean>
) {
    // Only onStatusChange and motion are keys. The delegates are read when the click happens, so
    // they always hold current values.
    val onClick: () -> Unit = remember(onStatusChange, motion) {
        {
            // The dialog and edit mode are closed before the status becomes COMPLETED, so neither
            // stays open over a closed order.
            showConfirmationDialogDelegate.value = false
            isEditModeDelegate.value = false
            onStatusChange(OrderStatus.COMPLETED)
            // The floating money animation only plays when motion is enabled.
            triggerFloatingMoneyAnimDelegate.value = motion
        }
    }
    Button(
        onClick,
        shape = appChipShape,
        colors = ButtonDefaults.buttonColors(containerColor = AccentEmerald)
    ) {
        Text(tr("Закрыть заказ", "Close order", "关闭订单"))
    }
}

@Composable
private fun CompletionDismissButton(showConfirmationDialogDelegate: MutableState<Boolean>) {
    // Remembered without keys, so the lambda keeps the delegate passed on the first composition.
    val onClick: () -> Unit = remember {
        { showConfirmationDialogDelegate.value = false }
    }
    TextButton(onClick) {
        Text(tr("Отмена", "Cancel", "取消"))
    }
}

// Vertical offsets for the floating money badge's enter and exit transitions.
private fun floatingMoneyEnterOffset(offset: Int): Int = offset

/**
 * The exit moves the opposite way from the enter, so an offset of 40 enters from 40 and leaves
 * toward -40.
 */
private fun floatingMoneyExitOffset(offset: Int): Int = -offset

// Badge with the order revenue shown once the order has been completed.
@Composable
private fun AnimatedVisibilityScope.FloatingMoneyBadge(
    triggerFloatingMoneyAnimDelegate: MutableState<Boolean>,
    order: Order
) {
    // The badge clears its own trigger 1.5 seconds after it first composes, which hides it again.
    // Keyed on Unit, it runs once each time the badge enters composition.
    LaunchedEffect(Unit) {
        delay(1500L)
        triggerFloatingMoneyAnimDelegate.value = false
    }
    Surface(
        shape = appChipShape,
        color = MaterialTheme.colorScheme.surface
    ) {
        // The "+" marks the full revenue as a gain, not the amount paid so far.
        Text(
            "+" + formatMoney(order.totalRevenue),
            Modifier.padding(horizontal = 22.dp, vertical = 10.dp),
            color = AccentEmerald,
            fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

@Composable
private fun OrderPaymentCard(order: Order, onUpdateOrder: (Order) -> Unit) {
    val haptic = LocalHapticFeedback.current
    val language = LocalAppLanguage.current
    val status = paymentStatus(order)
    val paid = effectivePaid(order)
    val due = balanceDue(order)
    // Payment amount input, keyed by order id so it never leaks into another order.
    val payInputDelegate = remember(order.id) { mutableStateOf("") }
    val fieldColors = appFieldColors()
    val fieldShape = RoundedCornerShape(16.dp)
    // This when covers every PaymentStatus, so a new status needs its own colour here.
    val statusColor = when (status) {
        PaymentStatus.PAID -> AccentEmerald
        PaymentStatus.PARTIAL -> AccentAmber
        PaymentStatus.UNPAID -> AccentCoral
    }
    AppCard {
        OrderPaymentCardContent(
            paid,
            due,
            payInputDelegate,
            fieldShape,
            fieldColors,
            haptic,
            onUpdateOrder,
            order,
            statusColor,
            status,
            language,
            this
        )
    }
}
