package com.dalrolix.app.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.dalrolix.app.data.manager.OrderAttachmentStore
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.AudioSpeed
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.data.model.parseMoneyToKopecks
import com.dalrolix.app.platform.PickedFile

/**
 * Edits stay in local state until saveEdits passes a trimmed copy of the order to onUpdateOrder.
 */
@Composable
fun OrderDetailDialog(
    order: Order,
    clients: List<Client>,
    currentLanguage: AppLanguage,
    previewMode: Boolean,
    proActive: Boolean,
    includeClockTime: Boolean,
    defaultRemindHour: Int,
    defaultRemindMinute: Int,

    audioEnabled: Boolean,
    audioSpeed: AudioSpeed,
    showAudioSettings: Boolean,
    onShowAudioSettingsChange: (Boolean) -> Unit,
    onToggleAudio: () -> Unit,
    onSetAudioSpeed: (AudioSpeed) -> Unit,


    triggerColorLastProgress: MutableState<Boolean>,

    onUpdateStatus: (OrderStatus) -> Unit,
    onUpdateOrder: (Order) -> Unit,
    onDelete: () -> Unit,
    onShowGuestPaywall: () -> Unit,
    onDismiss: () -> Unit,
    onArchiveClick: (Boolean) -> Unit,
    onUpdateTextType: () -> Unit,
) {
    var isEditMode by remember { mutableStateOf(false) }
    var showConfirmationDialog by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var triggerFloatingMoneyAnim by remember { mutableStateOf(false) }

    // --- редактируемые поля ---
    var title by remember(order.title) { mutableStateOf(order.title) }
    var description by remember(order.description) { mutableStateOf(order.description) }
    var clientName by remember(order.clientName) { mutableStateOf(order.clientName) }
    var clientPhone by remember(order.clientPhone) { mutableStateOf(order.clientPhone) }
    var address by remember(order.address) { mutableStateOf(order.address) }
    var laborFeeStr by remember(order.laborFee) {
        // laborFee is held in kopecks and shown in major units, e.g. 12345 becomes "123.45". The
        // decimal separator follows the default locale.
        mutableStateOf("%.2f".format(order.laborFee / 100.0))
    }
    var warranty by remember(order.warranty) { mutableStateOf(order.warranty.orEmpty()) }
    var equipmentModel by remember(order.equipmentModel) { mutableStateOf(order.equipmentModel.orEmpty()) }


    // These three are keyed on the whole order, so any change to it resets unsaved date, time and
    // extra-field edits. The fields above reset only when their own value changes.
    var scheduledDate by remember(order) { mutableStateOf(order.scheduledDate.orEmpty() ) }
    var scheduledTime by remember(order) { mutableStateOf(order.scheduledTime.orEmpty() ) }
    var extraFields by remember(order) { mutableStateOf(order.extraFields) }
    // Holds the last import error text. A successful import clears it.
    var attachError by remember { mutableStateOf<String?>(null) }
    
    val isCompleted = order.status == OrderStatus.COMPLETED

    fun importAttachment(file: PickedFile) {
        if (isCompleted) return // завершённый заказ: вложения не добавляем
        when (val result = OrderAttachmentStore.import(order.id, file)) {
            is OrderAttachmentStore.ImportResult.Ok -> {
                attachError = null
                // The new attachment is appended to the order's current list and handed up. This
                // dialog keeps no copy of its own.
                onUpdateOrder(order.copy(attachments = order.attachments + result.attachment))
            }
            else -> attachError = attachmentImportError(result, currentLanguage)
        }
    }

    fun saveEdits() {
        if (isCompleted) return // завершённый заказ не редактируем
        // Text that parseMoneyToKopecks cannot read is saved as a zero fee, not as the previous
        // fee.
        val fee = parseMoneyToKopecks(laborFeeStr) ?: 0L
        onUpdateOrder(
            order.copy(
                title = title.trim(),
                description = description.trim(),
                clientName = clientName.trim(),
                clientPhone = clientPhone.trim(),
                address = address.trim(),
                reminderFrequency = order.reminderFrequency,
                equipmentModel = equipmentModel.trim(),
                warranty = warranty.trim(),
                laborFee = fee,
                scheduledDate = scheduledDate.trim(),
                scheduledTime = scheduledTime.trim(),
                extraFields = extraFields.map { it.copy(value = it.value.trim()) }
            )
        )
        // Edit mode closes as soon as the copy is handed to onUpdateOrder.
        isEditMode = false
    }

    // одна цель - "шаг назад": сначала выходим из редактирования, иначе закрываем
    fun goBack() {
        if (isEditMode) isEditMode = false else onDismiss()
    }

    // The back action always goes through goBack, so leaving edit mode takes priority over
    // closing.
    fun handleBack() { goBack() }
}

@Composable
private fun CalendarDatePickerDialog(
    initialDate: String,
    title: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
){

    // An initial date that does not parse falls back to today.
    val selected = remember(initialDate) { LocalDate.parseOrNull(initialDate) ?: LocalDate.today() }
    // Keyed on selected, so a new initialDate resets both the shown month and the chosen day.
    var visibleMonth by remember(selected) { mutableStateOf(YearMonth.from(selected)) }
    var selectedDay by remember(selected) { mutableStateOf(selected) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title)
                Text("Выбран день: ${selectedDay.formattedDate()}", style = MaterialTheme.typography.bodySmall)
            }
        },
        text = {
            CalendarDatePicker(
                visibleMonth = visibleMonth,
                selectedDate = selectedDay,
                onPrev = { visibleMonth = visibleMonth.prevMonth() },
                onNext = { visibleMonth = visibleMonth.nextMonth() },
                onSelectDay = { selectedDay = it }
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(selectedDay.toIsoString()) }) { Text("Выбрать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }
    )
}
