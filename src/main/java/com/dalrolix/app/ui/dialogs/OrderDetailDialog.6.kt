package com.dalrolix.app.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderExtraField
import com.dalrolix.app.data.model.OrderFormSettings
import com.dalrolix.app.ui.theme.filterMoneyInput
import com.dalrolix.app.ui.theme.formatMoney
import com.dalrolix.app.ui.theme.tr
import com.dalrolix.app.ui.theme.warrantyDisplay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun OrderInfoColumn(
    visitLine: String,
    order: Order,
    currentLanguage: AppLanguage,
    extraValues: List<OrderExtraField>
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Blank fields are skipped entirely rather than shown with an empty value.
        if (visitLine.isNotBlank()) InfoRow(tr("Дата", "Date", "日期"), visitLine)
        if (order.warranty.isNotBlank()) InfoRow(tr("Гарантия", "Warranty", "保修"), order.warrantyDisplay(currentLanguage))
        if (order.equipmentModel.isNotBlank()) InfoRow(tr("Техника", "Equipment", "设备"), order.equipmentModel)
        // Extra fields are shown in list order, and unlike the fields above, even when their value
        // is blank.
        for (extra in extraValues) InfoRow(extra.name, extra.value)
    }
}

@Composable
private fun OrderLaborAndItemsColumn(
    laborFeeState: MutableState<String>,
    fieldShape: RoundedCornerShape,
    fieldColors: TextFieldColors,
    order: Order,
    isEditModeState: MutableState<Boolean>
) {
    Text(
        tr("Смета", "Estimate", "报价"),
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
    Spacer(Modifier.height(12.dp))
    // In edit mode only the labor fee can be changed. Items are shown read-only and no total is
    // drawn.
    if (isEditModeState.value) {
        OutlinedTextField(
            value = laborFeeState.value,
            onValueChange = { laborFeeState.value = filterMoneyInput(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tr("Стоимость", "Cost", "金额")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            shape = fieldShape,
            colors = fieldColors
        )
        if (order.items.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            order.items.forEach { item ->
                InfoRow(item.name, formatMoney(item.totalRevenue))
                Spacer(Modifier.height(8.dp))
            }
        }
    } else {
        // Список: «Стоимость» (laborFee) + позиции с их стоимостью.
        val lines = buildList {
            // A zero or negative labor fee is left out of the list, so an order with no items can
            // end up with no rows at all.
            if (order.laborFee > 0) add(tr("Стоимость", "Cost", "金额") to formatMoney(order.laborFee))
            order.items.forEach { item -> add(item.name to formatMoney(item.totalRevenue)) }
        }
        lines.forEachIndexed { i, (label, value) ->
            if (i > 0) Spacer(Modifier.height(8.dp))
            InfoRow(label, value)
        }
        // Общий итог показываем только когда строк в списке больше одной.
        if (lines.size > 1) {
            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.16f))
            Spacer(Modifier.height(12.dp))
            InfoRow(tr("Итого", "Total", "合计"), formatMoney(order.totalRevenue), emphasize = true)
        }
    }
}

@Composable
private fun OrderAttachmentsSection(
    order: Order,
    formSettings: OrderFormSettings,
    isCompleted: Boolean,
    pickAttachment: () -> Unit,
    attachmentScope: CoroutineScope,
    currentLanguage: AppLanguage,
    onUpdateOrder: (Order) -> Unit,
    attachErrorState: MutableState<String>
) {
    OrderAttachmentsCardBlock(
        attachments = order.attachments,
        attachError = attachErrorState.value,
        onPickAttachment = pickAttachment,
        onAttachmentSelected = { attachment ->
            attachmentScope.launch { uploadAttachment(order, attachment, currentLanguage) }
        },
        onAttachmentUpdated = { attachment ->
            attachmentUpdated(isCompleted, order, onUpdateOrder, attachment)
        },
        showUpload = formSettings.attachments && !isCompleted,
        showPreview = !isCompleted
    )
}
