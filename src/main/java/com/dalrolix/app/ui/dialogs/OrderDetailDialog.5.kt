package com.dalrolix.app.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.platform.openPhoneDialer
import com.dalrolix.app.ui.theme.AppIconAction
import com.dalrolix.app.ui.theme.tr

// Client block of the order dialog: the client name, phone and address
// beside a call action, laid out in a row.

@Composable
internal fun ClientInfo(order: Order, hasClient: Boolean, hasPhone: Boolean, haptic: HapticFeedback) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the text column all width left over, keeping the call icon at the row's
        // end.
        Column(Modifier.weight(1f)) {
            // Without a client, a muted placeholder stands in, and long names are cut to two
            // lines.
            Text(if (hasClient) order.clientName else tr("Не указан клиент", "No client specified", "未指定客户"), color = if (hasClient) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp, fontWeight = if (hasClient) FontWeight.Bold else FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (hasPhone) { Spacer(Modifier.height(2.dp)); Text(order.clientPhone, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp) }
            if (order.address.isNotBlank()) { Spacer(Modifier.height(2.dp)); Text(order.address, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
        }
        // The call action depends on the caller's hasPhone flag; the phone text is not checked
        // here.
        if (hasPhone) {
            AppIconAction(Icons.Default.Phone, {
                // The haptic tick fires before the dialer opens.
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                openPhoneDialer(order.clientPhone)
            }, tr("Позвонить", "Call", "拨打"), tint = MaterialTheme.colorScheme.tertiary)
        }
    }
}

@Composable
internal fun PricesRow(order: Order, mine: Boolean) {
    // The whole section, heading included, is skipped only when both amounts are zero or negative;
    // a positive courier cost alone still draws the heading even when mine is false.
    if (order.price <= 0 && order.courierCost <= 0) return
    Column {
        Spacer(Modifier.height(14.dp)); FieldLabel(tr("ЦЕНЫ", "PRICES", "价格"))
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            if (order.price > 0) MoneyItem(tr("Сумма заказа", "Order amount", "订单金额"), formatMoney(order.price), MaterialTheme.colorScheme.tertiary)
            // Courier pay is shown only when mine is true, so other viewers see the order amount
            // alone.
            if (mine && order.courierCost > 0) MoneyItem(tr("Оплата курьеру", "Courier pay", "骑手收入"), formatMoney(order.courierCost), MaterialTheme.colorScheme.secondary)
        }
    }
}

@Composable
internal fun MoneyItem(label: String, value: String, color: Color) {
    Column {
        SectionTitle(label)
        Text(value, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
