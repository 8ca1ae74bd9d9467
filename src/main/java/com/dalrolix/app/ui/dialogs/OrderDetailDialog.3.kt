package com.dalrolix.app.ui.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderExtraField
import com.dalrolix.app.data.model.OrderFormSettings
import com.dalrolix.app.ui.theme.AccentCoral
import com.dalrolix.app.ui.theme.appChipShape
import com.dalrolix.app.ui.theme.appImePadding
import com.dalrolix.app.ui.theme.appScreenTitleHeight
import com.dalrolix.app.ui.theme.appScreenTopPadding
import com.dalrolix.app.ui.theme.appStatusBarsPadding
import com.dalrolix.app.ui.theme.AppTitleFontFamily
import com.dalrolix.app.ui.theme.AppCard
import com.dalrolix.app.ui.theme.tr
import kotlinx.coroutines.CoroutineScope

@Composable
fun OrderDetailContent(
    order: Order,
    currentLanguage: AppLanguage,
    isCompleted: Boolean,
    isEditMode: MutableState<Boolean>,
    title: MutableState<String>,
    description: MutableState<String>,
    clientName: MutableState<String>,
    clientPhone: MutableState<String>,
    address: MutableState<String>,
    warranty: MutableState<String>,
    equipmentModel: MutableState<String>,
    scheduledDate: MutableState<String>,
    scheduledTime: MutableState<String>,
    extraFields: MutableState<List<OrderExtraField>>,
    laborFeeStr: MutableState<String>,
    formSettings: OrderFormSettings,
    existingOrders: List<Order>,
    fieldShape: RoundedCornerShape,
    fieldColors: TextFieldColors,
    haptic: HapticFeedback,
    attachmentScope: CoroutineScope,
    attachError: MutableState<String?>,
    confirmDelete: MutableState<Boolean>,
    onUpdateOrder: (Order) -> Unit,
    onGenerateInvoice: (Order) -> Unit,
    onDismiss: () -> Unit,
    onStatusChange: (String) -> Unit,
    showConfirmationDialog: MutableState<Boolean>,
    pickAttachment: () -> Unit,
) {
    // The header row sits outside the scrolling column, so it stays fixed. The IME padding keeps
    // the edit fields above the keyboard.
    Column(
        Modifier.fillMaxSize().appStatusBarsPadding().appImePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ═══ ШАПКА (фиксированная, не скроллится) ═══
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top= appScreenTopPadding)
                .height(appScreenTitleHeight)
                .padding(start = 4.dp, end = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In edit mode, Back only leaves edit mode and does not save. A second press closes
            // the dialog through onDismiss.
            IconButton(onClick = {
                if (isEditMode.value) isEditMode.value = false
                else { onDismiss() }
            }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = MaterialTheme.colorScheme.onBackground) }
            Text(
                tr("Заказ", "Order", "订单"),
                color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
                fontFamily = AppTitleFontFamily, letterSpacing = (-0.4).sp,
                modifier = Modifier.weight(1f)
            )
            // Completed orders get no Edit/Save action, so they cannot enter edit mode from this
            // header.
            if (!isCompleted) {
                Text(
                    text = if (isEditMode.value) tr("Сохранить", "Save", "保存") else tr("Изменить", "Edit", "编辑"),
                    color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        if (isEditMode.value) {
                            if (!isCompleted) {
                                // Saving copies the live edit values over the order. A fee that
                                // doesn't parse as a whole number, such as "12.5" or "1 500", is
                                // saved as 0.
                                onUpdateOrder(
                                    order.copy(
                                        title = title.value,
                                        description = description.value,
                                        clientName = clientName.value,
                                        clientPhone = clientPhone.value,
                                        address = address.value,
                                        warranty = warranty.value,
                                        equipmentModel = equipmentModel.value,
                                        scheduledDate = scheduledDate.value,
                                        scheduledTime = scheduledTime.value,
                                        extraFields = extraFields.value,
                                        laborFee = laborFeeStr.value.toLongOrNull() ?: 0L
                                    )
                                )
                            } else {
                                isEditMode.value = false
                            }
                        } else isEditMode.value = true
                    }.padding(horizontal = 8.dp, vertical = 8.dp)
                )
            }
            // The invoice button passes `order`, not the edit-state values, so it is hidden while
            // editing. This keeps unsaved changes from appearing to reach the PDF.
            if (!isEditMode.value) {
                IconButton(onClick = { onGenerateInvoice(order) }) { Icon(Icons.Filled.PictureAsPdf, null, tint = MaterialTheme.colorScheme.onBackground) }
            }
        }

        // ═══ ТЕЛО (карточки) ═══
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {

            // ── Основная карточка заказа ──
            AppCard {
                Column(Modifier.fillMaxWidth()) {
                    EditDateClientTitleSection(title, fieldShape, fieldColors, formSettings, description, order, currentLanguage, isCompleted, haptic, onStatusChange, isEditMode, showConfirmationDialog)
                }
            }

            // ── Клиент, адрес, оборудование, график, гарантия ──
            // Поля, отключённые в настройках и пустые, скрываются
            val hasAddr = formSettings.address || address.value.isNotBlank()
            // A field hidden in settings still appears if it already holds a value, so existing
            // data isn't lost from view. The same rule applies to the address, schedule and
            // warranty flags.
            val hasEquip = formSettings.equipment || equipmentModel.value.isNotBlank()
            val hasSchedule= formSettings.scheduledDate || scheduledDate.value.isNotBlank() || scheduledTime.value.isNotBlank()
            val hasWarranty = formSettings.warranty || warranty.value.isNotBlank()
            // The client flags read the saved order rather than the edit state. They only drive
            // the view-mode card, which shows saved data.
            val hasClientName = order.clientName.isNotBlank()
            val hasClientPhone = order.clientPhone.isNotBlank()

            if (isEditMode.value) {
                // Режим редактирования
                AppCard {
                    Column(Modifier.fillMaxWidth()) {
                        EditClientEquipmentSection(clientName, fieldShape, fieldColors, clientPhone, hasAddr, address, hasEquip, equipmentModel)
                    }
                }

                // График посещения (только в edit mode)
                if (hasSchedule) {
                    Spacer(Modifier.height(16.dp))
                    VisitDatePickerInline(
                        scheduledDate.value, scheduledTime.value,
                        existingOrders = existingOrders, editingOrderId = order.id,
                        onDateChange = { scheduledDate.value = it },
                        onTimeChange = { scheduledTime.value = it },
                    )
                }

                // Гарантия и дополнительные поля — в одной карточке
                if (hasWarranty || extraFields.value.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    AppCard {
                        ExtraFieldsEditSection(hasWarranty, warranty, extraFields, fieldShape, fieldColors)
                    }
                }
            } else {
                // Режим просмотра: данные карточки, только заполненные поля
                AppCard {
                    Column(Modifier.fillMaxWidth()) {
                        ViewClientSection(hasClientPhone, haptic, order, hasClientName)
                    }
                }

                // Оборудование, график, гарантия и дополнительные поля — только заполненные
                val schedSummary = listOf(order.scheduledDate, order.scheduledTime).filter { it.isNotBlank() }.joinToString(" · ")
                // Extra fields with blank values are left out of the view card but kept on the
                // order.
                val nonEmptyExtras = order.extraFields.filter { it.value.isNotBlank() }
                // The summary joins only the non-blank parts. Date "D" with time "T" gives "D ·
                // T", and with a blank time it gives just "D". The card is skipped when there is
                // nothing filled in to show.
                val hasInfo = order.equipmentModel.isNotBlank() || schedSummary.isNotBlank()
                        || order.warranty.isNotBlank() || nonEmptyExtras.isNotEmpty()
                if (hasInfo) {
                    AppCard {
                        ViewOrderDetailsSection(schedSummary, order, currentLanguage, nonEmptyExtras)
                    }
                }
            }

            // ── Услуги и итого ──
            // Карточка видна в режиме редактирования или если есть работа/услуги
            val hasItems = order.laborFee > 0L || order.items.isNotEmpty()
            // In edit mode the services card is always shown, so a labor fee can be entered even
            // while it is 0 and there are no items.
            val summaryVisible = isEditMode.value || hasItems
            if (summaryVisible) {
                AppCard {
                    Column(Modifier.fillMaxWidth()) {
                        ServicesAndTotalSection(laborFeeStr, fieldShape, fieldColors, order, isEditMode)
                    }
                }
            }

            // Блок «оплачено» — только когда итого > 0 и не в режиме редактирования
            if (order.totalRevenue > 0L && !isEditMode.value) {
                // Payment tracking is offered only outside edit mode and only when the saved total
                // is above 0.
                OrderPaymentCard(order, onUpdateOrder)
            }

            // Вложения — если включены в настройках или уже есть
            val showAtts = formSettings.attachments || order.attachments.isNotEmpty()
            // Attachments stay visible when the setting is off but the order already has some.
            if (showAtts) {
                AppCard {
                    Column(Modifier.fillMaxWidth()) {
                        AttachmentsAndStatusSection(order, formSettings, isCompleted, pickAttachment, attachmentScope, currentLanguage, onUpdateOrder, attachError)
                    }
                }
            }

            // ── Удалить заказ (только view mode) ──
            if (!isEditMode.value) {
                Spacer(Modifier.height(16.dp))
                // This button only raises confirmDelete. Nothing is removed until that
                // confirmation is handled.
                Surface(
                    modifier = Modifier.fillMaxWidth().height(48.dp), onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress); confirmDelete.value = true
                    }, shape = appChipShape, color = AccentCoral
                ) { Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) { Icon(Icons.Filled.Delete, null, tint = Color.White, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(tr("Удалить заказ", "Delete order", "删除订单"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) } }
            }

            // Bottom gap so the last card doesn't touch the screen edge when scrolled to the end.
            Spacer(Modifier.height(12.dp))
        } // end inner Column (карточки)
    } // end outer Column
}
