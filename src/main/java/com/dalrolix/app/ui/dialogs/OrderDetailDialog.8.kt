package com.dalrolix.app.ui.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.PaymentStatus
import com.dalrolix.app.data.model.balanceDueKopecks
import com.dalrolix.app.data.model.effectivePaidKopecks
import com.dalrolix.app.data.model.parseMoneyToKopecks
import com.dalrolix.app.data.model.paymentStatus
import com.dalrolix.app.data.model.withAddedPayment
import com.dalrolix.app.data.model.withClearedPayment
import com.dalrolix.app.ui.theme.AppCard
import com.dalrolix.app.ui.theme.DarkBorder
import com.dalrolix.app.ui.theme.AccentEmerald
import com.dalrolix.app.ui.theme.appChipShape
import com.dalrolix.app.ui.theme.filterMoneyInput
import com.dalrolix.app.ui.theme.formatMoney
import com.dalrolix.app.ui.theme.localizedTitle
import com.dalrolix.app.ui.theme.tr

// Payment section of an order: paid amount, balance due, and actions to pay or clear the payment.
@Composable
private fun OrderPaymentCard(
    order: Order,
    language: AppLanguage,
    onUpdateOrder: (Order) -> Unit,
    haptic: HapticFeedback,
) {
    // All three values come from the same order snapshot, so the chip, rows and actions stay
    // consistent.
    val paid = effectivePaidKopecks(order)
    val due = balanceDueKopecks(order)
    val status = paymentStatus(order)
    val statusColor = when (status) {
        PaymentStatus.PAID -> AccentEmerald
        PaymentStatus.PARTIALLY_PAID -> Color(0xFFD4A843)
        PaymentStatus.UNPAID -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // Keyed on the order id, so a half-typed amount is dropped when another order is shown. It
    // survives updates to the same order, which is why a successful payment clears it by hand.
    var payInput by remember(order.id) { mutableStateOf("") }
    val fieldShape = RoundedCornerShape(12.dp)
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedBorderColor = AccentEmerald.copy(alpha = 0.7f),
        unfocusedBorderColor = DarkBorder,
        focusedLabelColor = AccentEmerald,
        unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
        cursorColor = AccentEmerald,
        focusedPlaceholderColor = Color(0xFF5A5E6E),
        unfocusedPlaceholderColor = Color(0xFF5A5E6E),
        focusedContainerColor = Color(0xFF0A0C11),
        unfocusedContainerColor = Color(0xFF0A0C11),
        disabledContainerColor = Color(0xFF0A0C11),
    )

    // Pays the typed amount, or the whole balance when nothing valid is typed.
    fun applyPayment() {
        // An empty, unparseable, zero or negative entry counts as 0, so the branch below falls
        // back to paying the whole balance. For example, with 1 500.00 due (150000 kopecks) and an
        // empty field, 150000 is added.
        val typed = parseMoneyToKopecks(payInput) ?: 0L
        val amount = if (typed > 0) typed else due
        // Nothing happens once the balance is cleared. A positive typed amount is passed on as is,
        // even when it is larger than the balance.
        if (amount > 0 && due > 0) {
            // Haptic feedback fires only when a payment is actually recorded.
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            onUpdateOrder(withAddedPayment(order, amount))
            // Reset only after a payment is sent, so a rejected tap keeps the typed text.
            payInput = ""
        }
    }

    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr("Оплата", "Payment", "付款"),
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Surface(
                shape = appChipShape,
                color = statusColor.copy(alpha = 0.18f),
            ) {
                Text(
                    localizedTitle(status, language),
                    Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = statusColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        InfoRow(tr("Оплачено", "Paid", "已付"), formatMoney(paid), false)
        // Only one action is offered at a time. The pay field shows while any balance remains, and
        // "clear" shows only when nothing is due and something was paid. A partly paid order
        // therefore cannot be cleared from here.
        if (due > 0) {
            Spacer(Modifier.height(8.dp))
            InfoRow(tr("Остаток", "Balance due", "待付"), formatMoney(due), true)
            Spacer(Modifier.height(12.dp))
            // The placeholder shows the balance because leaving the field empty pays exactly that
            // amount.
            OutlinedTextField(
                value = payInput,
                onValueChange = { payInput = filterMoneyInput(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("Сумма оплаты", "Payment amount", "还款金额")) },
                placeholder = { Text(formatMoney(due))},
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                shape = fieldShape,
                colors = fieldColors,
            )
            Spacer(Modifier.height(10.dp))
            PaymentActionChip(
                label = tr("Погасить", "Pay", "还款"),
                onClick = ::applyPayment,
                modifier = Modifier.fillMaxWidth(),
                containerColor = AccentEmerald,
                contentColor = Color.White,
            )
        } else if (paid > 0) {
            Spacer(Modifier.height(10.dp))
            Text(
                tr("Сбросить оплату", "Clear payment", "清除付款"),
                Modifier
                    .clickable {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onUpdateOrder(withClearedPayment(order))
                    }
                    .padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
