/*
 * Renders one order full-screen in a view mode and an edit mode, and turns user actions into calls
 * to the callbacks it is given. OrderDetailDialog holds the draft field values, keyed on the order
 * id, and the flags for edit mode, the two confirmation dialogs and the money badge. It hands
 * these MutableState holders down to OrderDetailContent and its card composables, which read and
 * write them directly. Edits reach the caller only through onUpdateOrder, status changes through
 * onStatusChange, and deletion through onDelete after confirmation. A completed order blocks
 * editing, status changes and adding or removing attachments, but its payment card stays usable.
 */
package com.dalrolix.app.ui.dialogs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrolix.app.data.manager.OrderAttachmentStore
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderAttachment
import com.dalrolix.app.data.model.OrderExtraField
import com.dalrolix.app.data.model.OrderFormSettings
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.data.model.PaymentStatus
import com.dalrolix.app.data.model.balanceDue
import com.dalrolix.app.data.model.effectivePaid
import com.dalrolix.app.data.model.parseMoneyToKopecks
import com.dalrolix.app.data.model.paymentStatus
import com.dalrolix.app.data.model.withAddedPayment
import com.dalrolix.app.data.model.withClearedPayment
import com.dalrolix.app.data.repository.AppRepository
import com.dalrolix.app.platform.AppBackHandler
import com.dalrolix.app.platform.PickedFile
import com.dalrolix.app.platform.openPhoneDialer
import com.dalrolix.app.platform.rememberOpenFilePicker
import com.dalrolix.app.platform.shareText
import com.dalrolix.app.ui.theme.AccentAmber
import com.dalrolix.app.ui.theme.AccentCoral
import com.dalrolix.app.ui.theme.AccentEmerald
import com.dalrolix.app.ui.theme.AppCard
import com.dalrolix.app.ui.theme.AppConfirmDialog
import com.dalrolix.app.ui.theme.AppIconAction
import com.dalrolix.app.ui.theme.AppTitleFontFamily
import com.dalrolix.app.ui.theme.DarkBorder
import com.dalrolix.app.ui.theme.LocalAnimationsEnabled
import com.dalrolix.app.ui.theme.appChipShape
import com.dalrolix.app.ui.theme.appFieldColors
import com.dalrolix.app.ui.theme.appImePadding
import com.dalrolix.app.ui.theme.appScreenTitleHeight
import com.dalrolix.app.ui.theme.appScreenTopPadding
import com.dalrolix.app.ui.theme.appStatusBarsPadding
import com.dalrolix.app.ui.theme.filterMoneyInput
import com.dalrolix.app.ui.theme.formatMoney
import com.dalrolix.app.ui.theme.localizedTitle
import com.dalrolix.app.ui.theme.motionEnter
import com.dalrolix.app.ui.theme.motionExit
import com.dalrolix.app.ui.theme.tr
import com.dalrolix.app.ui.theme.warrantyDisplay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // Every click handler below receives this HapticFeedback instance as a parameter instead of
    // reading the composition local itself.
    val haptic = LocalHapticFeedback.current
    // In CompletionConfirmButton, motion decides whether closing an order starts the floating
    // money badge at all.
    val motion = LocalAnimationsEnabled.current
    // This is recomputed on every recomposition from the order passed in, so it flips as soon as
    // the caller supplies the order with its new status. It gates editing, attachments and the
    // status selector.
    val isCompleted = order.status == OrderStatus.COMPLETED
    
    // One colour set and one shape are built here and shared by the edit-mode text fields in the
    // content. The payment field builds its own.
    val fieldColors = appFieldColors()
    val fieldShape = RoundedCornerShape(16.dp)

    // These four flags are remembered without a key, so they survive when an order with a
    // different id is passed in. The field drafts below are keyed on order.id instead.
    val isEditMode = remember { mutableStateOf(false) }
    val showConfirmationDialog = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val triggerFloatingMoneyAnim = remember { mutableStateOf(false) }

    // Drafts reset only when an order with a different id arrives. When the caller passes back an
    // updated Order with the same id, for example after onUpdateOrder, these drafts keep what the
    // user typed and do not reload from it.
    val title = remember(order.id) { mutableStateOf(order.title) }
    val description = remember(order.id) { mutableStateOf(order.description) }
    val clientName = remember(order.id) { mutableStateOf(order.clientName) }
    val clientPhone = remember(order.id) { mutableStateOf(order.clientPhone) }
    val address = remember(order.id) { mutableStateOf(order.address) }
    // laborFee is held in kopecks and shown in major units, e.g. 12345 becomes "123.45". The
    // decimal separator follows the default locale. A zero fee shows an empty field instead of "0".
    val laborFeeStr = remember(order.id) { mutableStateOf(if (order.laborFee == 0L) "" else "%.2f".format(order.laborFee / 100.0)) }
    
    // Поля для редактирования
    val warranty = remember(order.id) { mutableStateOf(order.warranty) }
    val equipmentModel = remember(order.id) { mutableStateOf(order.equipmentModel) }
    val scheduledDate = remember(order.id) { mutableStateOf(order.scheduledDate) }
    val scheduledTime = remember(order.id) { mutableStateOf(order.scheduledTime) }
    // This holds the whole extras list. An edit replaces it with a copy in which one entry's value
    // has changed (see OrderDetailExtraFields).
    val extraFields = remember(order.id) { mutableStateOf(order.extraFields) }
    // This holds the last attachment import error text, or null. It is shown in the attachments
    // card and cleared by the next successful import.
    val attachError = remember(order.id) { mutableStateOf<String?>(null) }

    // This scope is bound to this composition and is used to launch openOrderAttachment. Its
    // coroutines are cancelled when the dialog leaves composition.
    val attachmentScope = rememberCoroutineScope()

    // Switching to a completed order turns edit mode off.
    LaunchedEffect(isCompleted) {
        // The effect also runs on first composition, and isEditMode is not keyed on the order, so
        // this line is what clears a leftover edit mode.
        if (isCompleted) isEditMode.value = false
    }

    // The picked file goes to onAttachmentPicked together with this composition's order and
    // language. That function checks isCompleted again before importing anything.
    val pickAttachment = rememberOpenFilePicker { file ->
        onAttachmentPicked(isCompleted, order, onUpdateOrder, currentLanguage, attachError, file)
    }

    // This is remembered per onDismiss. The lambda reads isEditMode.value only when it is invoked,
    // so it sees the current mode even though it was created once.
    val handleBack = remember(onDismiss) { { onBackClick(onDismiss, isEditMode) } }

    // System back follows the same path as the top-bar arrow: it leaves edit mode first and
    // dismisses otherwise.
    AppBackHandler(
        onBack = handleBack
    )

    // Children of this Box stack in call order: the content surface at the bottom, then any
    // confirmation dialog, then the money badge centred on top.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            OrderDetailContent(
                order = order, currentLanguage = currentLanguage, isCompleted = isCompleted, isEditMode = isEditMode,
                title = title, description = description, clientName = clientName, clientPhone = clientPhone,
                address = address, warranty = warranty, equipmentModel = equipmentModel,
                scheduledDate = scheduledDate, scheduledTime = scheduledTime, extraFields = extraFields,
                laborFeeStr = laborFeeStr, formSettings = formSettings, existingOrders = existingOrders,
                fieldShape = fieldShape, fieldColors = fieldColors, haptic = haptic, attachmentScope = attachmentScope,
                attachError = attachError, confirmDelete = confirmDelete, onUpdateOrder = onUpdateOrder,
                onGenerateInvoice = onGenerateInvoice, onDismiss = onDismiss, onStatusChange = onStatusChange,
                showConfirmationDialog = showConfirmationDialog, pickAttachment = pickAttachment
            )
        }

        // AppConfirmDialog stays composed while confirmDelete is true. Confirming clears the flag
        // and then calls onDelete; dismissing only clears the flag.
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
                onConfirm = { confirmDelete(onDelete, confirmDelete) },
                onDismiss = { dismissDeleteConfirmation(confirmDelete) }
            )
        }

        // surfaceColor is read here, in the composable scope, and passed to the dialog as its
        // container colour.
        if (showConfirmationDialog.value) {
            val surfaceColor = MaterialTheme.colorScheme.surface
            // Outside dismissal and the cancel button only clear the flag, so the status stays
            // unchanged. Only the confirm button reports COMPLETED.
            AlertDialog(
                onDismissRequest = { dismissCompletionConfirmation(showConfirmationDialog) },
                confirmButton = { CompletionConfirmButton(onStatusChange, motion, showConfirmationDialog, isEditMode, triggerFloatingMoneyAnim) },
                dismissButton = { CompletionDismissButton(showConfirmationDialog) },
                title = { statusDialogTitle() },
                text = { CompletionConfirmationText(order) },
                containerColor = surfaceColor
            )
        }

        // Visibility follows triggerFloatingMoneyAnim. Only CompletionConfirmButton sets it, and
        // only the badge itself clears it.
        AnimatedVisibility(
            visible = triggerFloatingMoneyAnim.value,
            enter = motionEnter(slideInVertically(initialOffsetY = ::floatingMoneyEnterOffset) + fadeIn()),
            exit = motionExit(slideOutVertically(targetOffsetY = ::floatingMoneyExitOffset) + fadeOut()),
            modifier = Modifier.align(Alignment.Center).padding(bottom = 60.dp)
        ) {
            // The badge receives the trigger state so it can hide itself once its delay has
            // passed.
            FloatingMoneyBadge(triggerFloatingMoneyAnim, order)
        }
    }
}

/**
 * This is the picker's result callback. A file picked for a completed order is dropped with no
 * error text.
 */
private fun onAttachmentPicked(
    isCompleted: Boolean,
    order: Order,
    onUpdateOrder: (Order) -> Unit,
    currentLanguage: AppLanguage,
    attachErrorState: MutableState<String?>,
    file: PickedFile
) {
    var attachError by attachErrorState
    if (isCompleted) return // завершённый заказ: вложения не добавляем
    // importFile receives the order id and the file. Any result other than Ok is turned into
    // localized text by attachmentImportError and stored for the attachments card.
    when (val result = OrderAttachmentStore.importFile(order.id, file)) {
        is OrderAttachmentStore.ImportResult.Ok -> {
            attachError = null
            // The new attachment is appended to the attachments of the order this callback
            // captured, and the whole updated order goes to the caller.
            onUpdateOrder(order.copy(attachments = order.attachments + result.attachment))
        }
        else -> attachError = attachmentImportError(result, currentLanguage)
    }
}

/**
 * Builds one updated Order from all draft states, hands it to onUpdateOrder in a single call, then
 * leaves edit mode.
 */
private fun saveEdits(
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
    extraFieldsState: MutableState<List<OrderExtraField>>,
    isEditModeState: MutableState<Boolean>
) {
    // The delegated reads take each draft's value at call time, which includes the user's last
    // keystroke.
    val laborFeeStr by laborFeeState
    val title by titleState
    val description by descriptionState
    val clientName by clientNameState
    val clientPhone by clientPhoneState
    val address by addressState
    val warranty by warrantyState
    val equipmentModel by equipmentModelState
    val scheduledDate by scheduledDateState
    val scheduledTime by scheduledTimeState
    val extraFields by extraFieldsState
    var isEditMode by isEditModeState
    if (isCompleted) return // завершённый заказ не редактируем
    // When parseMoneyToKopecks returns null, the fee is saved as 0. A zero fee later shows as an
    // empty field and adds no Cost line in view mode.
    val fee = laborFeeStr.parseMoneyToKopecks() ?: 0L
    // Each text draft is trimmed before saving; for example, "  Boiler  " becomes "Boiler". Extra
    // fields keep their names and only their values are trimmed. Fields not listed, such as items,
    // attachments and status, come unchanged from order, and reminderFrequency is copied as it
    // was.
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
    // Edit mode is turned off only after onUpdateOrder has returned.
    isEditMode = false
}

// одна цель - "шаг назад": сначала выходим из редактирования, иначе закрываем
private fun goBack(onDismiss: () -> Unit, isEditModeState: MutableState<Boolean>) {
    var isEditMode by isEditModeState
    if (isEditMode) isEditMode = false else onDismiss()
}

/**
 * Lays out a fixed header above a scrolling column of cards. It keeps no state of its own: every
 * draft, flag and callback comes from OrderDetailDialog. Which cards appear depends on isEditMode,
 * isCompleted, formSettings and what the order already holds.
 */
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
    onGenerateInvoice: (Order) -> String,
    onDismiss: () -> Unit,
    onStatusChange: (OrderStatus) -> Unit,
    showConfirmationDialog: MutableState<Boolean>,
    pickAttachment: () -> Unit,
) {
    // The outer column takes the status bar and IME padding from the theme helpers, and only the
    // inner card column scrolls.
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
            // This takes the same path as system back. In edit mode it just leaves the mode, and
            // the drafts stay in their states until the order id changes.
            IconButton(onClick = {
                onBackClick(onDismiss, isEditMode)
            }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = MaterialTheme.colorScheme.onBackground) }
            Text(
                tr("Заказ", "Order", "订单"),
                color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
                fontFamily = AppTitleFontFamily, letterSpacing = (-0.4).sp,
                modifier = Modifier.weight(1f)
            )
            // Completed orders get neither Edit nor Save, so saveEdits cannot be reached from the
            // header for them.
            if (!isCompleted) {
                Text(
                    text = if (isEditMode.value) tr("Сохранить", "Save", "保存") else tr("Изменить", "Edit", "编辑"),
                    color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable {
                        // The label acts as a toggle. Edit enters edit mode; Save writes the
                        // drafts through saveEdits and leaves it.
                        onEditClick(haptic, isEditMode, isCompleted, onUpdateOrder, order, laborFeeStr, title, description, clientName, clientPhone, address, warranty, equipmentModel, scheduledDate, scheduledTime, extraFields)
                    }.padding(horizontal = 8.dp, vertical = 8.dp)
                )
            }
            // The invoice button is hidden while editing, so onGenerateInvoice only receives the
            // saved order, never the unsaved drafts.
            if (!isEditMode.value) {
                IconButton(onClick = { onInvoiceClick(onGenerateInvoice, order) }) { Icon(Icons.Filled.PictureAsPdf, tr("Смета", "Invoice", "报价单"), tint = MaterialTheme.colorScheme.onBackground) }
            }
        }

        // ═══ ТЕЛО (карточки) ═══
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {

            // ── Основная карточка заказа ──
            AppCard {
                Column(Modifier.fillMaxWidth()) {
                    OrderMainCardContent(title, fieldShape, fieldColors, formSettings, description, order, currentLanguage, isCompleted, haptic, onStatusChange, isEditMode, showConfirmationDialog)
                }
            }

            // ── Клиент, адрес, оборудование, график, гарантия ──
            // Поля, отключённые в настройках и пустые, скрываются
            val hasAddr = formSettings.address || address.value.isNotBlank()
            // In edit mode a field appears if the settings enable it or its draft already holds
            // text. For example, an address disabled in settings with an empty draft is hidden,
            // while a draft with text keeps the field visible.
            val hasEquip = formSettings.equipment || equipmentModel.value.isNotBlank()
            val hasSchedule= formSettings.scheduledDate || scheduledDate.value.isNotBlank() || scheduledTime.value.isNotBlank()
            val hasWarranty = formSettings.warranty || warranty.value.isNotBlank()
            // The client flags read the saved order, not the drafts, and drive only the view-mode
            // ClientInfo card.
            val hasClientName = order.clientName.isNotBlank()
            val hasClientPhone = order.clientPhone.isNotBlank()

            // Edit mode shows text fields bound to the drafts; view mode shows only the saved
            // order's values.
            if (isEditMode.value) {
                // Режим редактирования
                AppCard {
                    Column(Modifier.fillMaxWidth()) {
                        OrderDetailClientFields(clientName, fieldShape, fieldColors, clientPhone, hasAddr, address, hasEquip, equipmentModel)
                    }
                }

                // График посещения (только в edit mode)
                if (hasSchedule) {
                    // The schedule picker writes into the date and time drafts through the two
                    // small change functions. It also receives existingOrders and this order's id.
                    Spacer(Modifier.height(16.dp))
                    VisitDatePickerInline(
                        scheduledDate.value, scheduledTime.value,
                        existingOrders = existingOrders, editingOrderId = order.id,
                        onDateChange = { onScheduledDateChange(scheduledDate, it) },
                        onTimeChange = { onScheduledTimeChange(scheduledTime, it) },
                    )
                }

                // Гарантия и дополнительные поля — в одной карточке
                if (hasWarranty || extraFields.value.isNotEmpty()) {
                    // One card holds the warranty row and the extras. It is skipped when neither
                    // is to be shown.
                    Spacer(Modifier.height(12.dp))
                    AppCard {
                        OrderDetailExtraFields(hasWarranty, warranty, extraFields, fieldShape, fieldColors)
                    }
                }
            } else {
                // Режим просмотра: данные карточки, только заполненные поля
                AppCard {
                    Column(Modifier.fillMaxWidth()) {
                        ClientInfo(order, hasClientName, hasClientPhone, haptic)
                    }
                }

                // Оборудование, график, гарантия и дополнительные поля — только заполненные
                val schedSummary = listOf(order.scheduledDate, order.scheduledTime).filter { it.isNotBlank() }.joinToString(" · ")
                // Extras with a blank value are left out of view mode. schedSummary joins the
                // non-blank date and time with " · ": both filled gives "date · time", one gives
                // that one alone, and none gives an empty string that hides the Date row.
                val nonEmptyExtras = order.extraFields.filter { it.value.isNotBlank() }
                // The info card appears when at least one of its rows would have content.
                val hasInfo = order.equipmentModel.isNotBlank() || schedSummary.isNotBlank()
                        || order.warranty.isNotBlank() || nonEmptyExtras.isNotEmpty()
                if (hasInfo) {
                    AppCard {
                        OrderInfoColumn(schedSummary, order, currentLanguage, nonEmptyExtras)
                    }
                }
            }

            // ── Услуги и итого ──
            // Карточка видна в режиме редактирования или если есть работа/услуги
            val hasItems = order.laborFee > 0L || order.items.isNotEmpty()
            // In edit mode the card always shows so the fee can be entered. In view mode it needs
            // a positive fee or at least one item.
            val summaryVisible = isEditMode.value || hasItems
            if (summaryVisible) {
                AppCard {
                    Column(Modifier.fillMaxWidth()) {
                        OrderLaborAndItemsColumn(laborFeeStr, fieldShape, fieldColors, order, isEditMode)
                    }
                }
            }

            // Блок «оплачено» — только когда итого > 0 и не в режиме редактирования
            if (order.totalRevenue > 0L && !isEditMode.value) {
                // Payments go straight through onUpdateOrder, separate from the drafts, and this
                // card shows for completed orders too.
                OrderPaymentCard(order, currentLanguage, onUpdateOrder, haptic)
            }

            // Вложения — если включены в настройках или уже есть
            val showAtts = formSettings.attachments || order.attachments.isNotEmpty()
            // With attachments disabled in settings, the card still shows for an order that
            // already has some, so they can be opened, but not added.
            if (showAtts) {
                AppCard {
                    Column(Modifier.fillMaxWidth()) {
                        OrderAttachmentsSection(order, formSettings, isCompleted, pickAttachment, attachmentScope, currentLanguage, onUpdateOrder, attachError)
                    }
                }
            }

            // ── Удалить заказ (только view mode) ──
            if (!isEditMode.value) {
                Spacer(Modifier.height(16.dp))
                // This button only asks for confirmation. The onDelete call waits for the dialog
                // in OrderDetailDialog.
                Surface(
                    modifier = Modifier.fillMaxWidth().height(48.dp), onClick = {
                        requestDeleteConfirmation(haptic, confirmDelete)
                    }, shape = appChipShape, color = AccentCoral
                ) { Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) { Icon(Icons.Filled.Delete, null, tint = Color.White, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(tr("Удалить заказ", "Delete order", "删除订单"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) } }
            }

            Spacer(Modifier.height(12.dp))
        } // end inner Column (карточки)
    } // end outer Column
}

/**
 * Thin wrapper shared by the top-bar arrow and the handleBack lambda, so both reach goBack.
 */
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
    extraFieldsState: MutableState<List<OrderExtraField>>
) {
    // The tick plays before either branch, both when entering edit mode and when saving.
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    if ( isEditMode.value ) {
        saveEdits ( isCompleted, onUpdateOrder, order, laborFeeState, titleState, descriptionState, clientNameState, clientPhoneState, addressState, warrantyState, equipmentModelState, scheduledDateState, scheduledTimeState, extraFieldsState, isEditMode )
    } else {
        isEditMode.value = true
    }
}

/**
 * The invoice text comes from the caller and is handed unchanged to shareText.
 */
private fun onInvoiceClick(onGenerateInvoice: (Order) -> String, order: Order) {
    val invoiceText = onGenerateInvoice ( order )
    shareText ( invoiceText )
}

/**
 * This is the top card: title and description as fields in edit mode, or title, total, description
 * and profit in view mode, followed in both modes by the status selector.
 */
@Composable
fun ColumnScope.OrderMainCardContent(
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
    if ( isEditModeState.value ) {
        OutlinedTextField (
            value = titleState.value,
            onValueChange = { titleState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tr("Название", "Title", "标题")) },
            singleLine = true,
            shape = fieldShape,
            colors = fieldColors
        )
        // The description field appears when comments are enabled in settings or the draft already
        // has text, so existing text can always be edited.
        val show = formSettings.comment || descriptionState.value.isNotBlank()
        if ( show ) {
            Spacer(Modifier.height(10.dp))
            OutlinedTextField (
                value = descriptionState.value,
                onValueChange = { descriptionState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("Описание работ", "Description", "工作描述")) },
                maxLines = 3,
                shape = fieldShape,
                colors = fieldColors
            )
        }
    } else {
        Row(verticalAlignment = Alignment.Top) {
            // A blank title shows the Untitled placeholder. The amount beside it is the order's
            // totalRevenue.
            Text(
                text = order.title.ifBlank { tr("Без названия", "Untitled", "未命名") },
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = formatMoney(order.totalRevenue),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 16.sp,
                fontFamily = AppTitleFontFamily,
                fontWeight = FontWeight.ExtraBold
            )
        }
        if ( order.description.isNotBlank() ) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = order.description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                lineHeight = 18.sp
            )
        }
        // Profit is shown only when it is non-zero. A negative value is drawn in AccentCoral and a
        // positive one in AccentEmerald.
        if ( order.netProfit != 0L ) {
            Spacer(Modifier.height(6.dp))
            Text(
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
    // Taps are ignored on a completed order and when the current status is tapped again. COMPLETED
    // only opens the confirmation, while any other status goes straight to onStatusChange.
    OrderStatusSelector(
        current = order.status,
        language = currentLanguage,
        enabled = !isCompleted
    ) { newStatus ->
        if ( isCompleted ) return@OrderStatusSelector
        haptic.performHapticFeedback ( HapticFeedbackType.TextHandleMove )
        if (newStatus != order.status) {
            // Completing an order needs confirmation first.
            if (newStatus == OrderStatus.COMPLETED) {
                showConfirmationState.value = true
            } else {
                onStatusChange(newStatus)
            }
        }
    }
    // This explains the dimmed selector and the missing Edit button on a completed order.
    if ( isCompleted ) {
        Spacer(Modifier.height(10.dp))
        Text(
            text = tr("Заказ завершен - изменения недоступны", "Order completed — changes are unavailable", "订单已完成，无法再修改"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }
}

// Client block of the order dialog: the client name, phone and address
// beside a call action, laid out in a row.

@Composable
internal fun ClientInfo(order: Order, hasClient: Boolean, hasPhone: Boolean, haptic: HapticFeedback) {
    // The name column takes the free width. Without a name, the placeholder appears in the muted
    // colour at medium weight, and the call action appears only when a phone is present.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(if (hasClient) order.clientName else tr("Не указан клиент", "No client specified", "未指定客户"), color = if (hasClient) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp, fontWeight = if (hasClient) FontWeight.Bold else FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (hasPhone) { Spacer(Modifier.height(2.dp)); Text(order.clientPhone, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp) }
            if (order.address.isNotBlank()) { Spacer(Modifier.height(2.dp)); Text(order.address, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
        }
        if (hasPhone) {
            AppIconAction(Icons.Default.Phone, {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                openPhoneDialer(order.clientPhone)
            }, tr("Позвонить", "Call", "拨打"), tint = MaterialTheme.colorScheme.tertiary)
        }
    }
}

/**
 * Rows come in a fixed order: date, warranty, equipment, then each non-blank extra labelled with
 * its own name. Warranty text goes through warrantyDisplay for the current language.
 */
@Composable
private fun OrderInfoColumn(
    visitLine: String,
    order: Order,
    currentLanguage: AppLanguage,
    extraValues: List<OrderExtraField>
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (visitLine.isNotBlank()) InfoRow(tr("Дата", "Date", "日期"), visitLine)
        if (order.warranty.isNotBlank()) InfoRow(tr("Гарантия", "Warranty", "保修"), order.warrantyDisplay(currentLanguage))
        if (order.equipmentModel.isNotBlank()) InfoRow(tr("Техника", "Equipment", "设备"), order.equipmentModel)
        for (extra in extraValues) InfoRow(extra.name, extra.value)
    }
}

/**
 * This is the estimate card. In edit mode the labor fee is the only field, and items are listed
 * read-only with their revenue.
 */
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
    if (isEditModeState.value) {
        // Each keystroke passes through filterMoneyInput before it reaches the draft. saveEdits
        // later parses the draft into kopecks.
        OutlinedTextField(
            value = laborFeeState.value,
            onValueChange = { laborFeeState.value = it.filterMoneyInput() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tr("Стоимость", "Cost", "金额")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            shape = fieldShape,
            colors = fieldColors
        )
        if (order.items.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            // Items cannot be changed here; only their names and revenue are listed.
            order.items.forEach { item ->
                InfoRow(item.name, formatMoney(item.totalRevenue))
                Spacer(Modifier.height(8.dp))
            }
        }
    } else {
        // Список: «Стоимость» (laborFee) + позиции с их стоимостью.
        val lines = buildList {
            // A Cost line is added only when the fee is positive.
            if (order.laborFee > 0) add(tr("Стоимость", "Cost", "金额") to formatMoney(order.laborFee))
            order.items.forEach { item -> add(item.name to formatMoney(item.totalRevenue)) }
        }
        // With a fee of 0 and one item, there is one line and no total. A positive fee plus one
        // item gives two lines, a divider and a Total row showing order.totalRevenue.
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

/**
 * Adding goes through the file picker, opening runs openOrderAttachment in attachmentScope, and
 * removing goes through removeAttachment.
 */
@Composable
private fun OrderAttachmentsSection(
    order: Order,
    formSettings: OrderFormSettings,
    isCompleted: Boolean,
    pickAttachment: () -> Unit,
    attachmentScope: CoroutineScope,
    currentLanguage: AppLanguage,
    onUpdateOrder: (Order) -> Unit,
    attachErrorState: MutableState<String?>
) {
    // canAdd needs both the settings switch and an open order; canRemove needs only an open order.
    OrderAttachmentsCardBlock(
        attachments = order.attachments,
        error = attachErrorState.value,
        onAdd = pickAttachment,
        onOpen = { attachment ->
            attachmentScope.launch { openOrderAttachment(order, attachment, currentLanguage) }
        },
        onRemove = { attachment ->
            removeAttachment(isCompleted, order, onUpdateOrder, attachment)
        },
        canAdd = formSettings.attachments && !isCompleted,
        canRemove = !isCompleted
    )
}

// Removes an attachment from storage and from the order, unless the order is completed.
private fun removeAttachment(
    isCompleted: Boolean,
    order: Order,
    onUpdateOrder: (Order) -> Unit,
    attachment: OrderAttachment
) {
    // Storage is cleared first. The order is then updated without any entry carrying that
    // attachment id.
    if (!isCompleted) {
        AppRepository.instance.deleteAttachmentEverywhere(order.id, attachment.id)
        onUpdateOrder(order.copy(attachments = order.attachments.filter { it.id != attachment.id }))
    }
}

/**
 * LongPress feedback marks the destructive action. Setting the flag only opens AppConfirmDialog.
 */
private fun requestDeleteConfirmation(haptic: HapticFeedback, confirmDeleteDelegate: MutableState<Boolean>) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    confirmDeleteDelegate.value = true
}

/**
 * The dialog flag is cleared first, and onDelete runs afterwards.
 */
private fun confirmDelete(onDelete: () -> Unit, confirmDeleteDelegate: MutableState<Boolean>) {
    confirmDeleteDelegate.value = false
    onDelete()
}

private fun dismissDeleteConfirmation(confirmDeleteDelegate: MutableState<Boolean>) {
    confirmDeleteDelegate.value = false
}

/**
 * Used for outside-tap dismissal of the completion dialog; the cancel button clears the same flag
 * itself.
 */
private fun dismissCompletionConfirmation(showConfirmationDialogDelegate: MutableState<Boolean>) {
    showConfirmationDialogDelegate.value = false
}

/**
 * The text depends on balanceDue. Above zero, the remaining sum is shown and called debt that
 * stays out of profit. At zero or below, the text says the card is locked and only payment can
 * still change.
 */
@Composable
private fun CompletionConfirmationText(order: Order) {
    val remaining = order.balanceDue()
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

/**
 * Closing runs in this order: hide the dialog, drop edit mode without saving the drafts, report
 * COMPLETED, then start the badge only when motion is on.
 */
@Composable
private fun CompletionConfirmButton(
    onStatusChange: (OrderStatus) -> Unit,
    motion: Boolean,
    showConfirmationDialogDelegate: MutableState<Boolean>,
    isEditModeDelegate: MutableState<Boolean>,
    triggerFloatingMoneyAnimDelegate: MutableState<Boolean>
) {
    // The lambda is rebuilt only when onStatusChange or motion change. The three state holders it
    // writes are remembered in OrderDetailDialog and stay the same objects.
    val onClick: () -> Unit = remember(onStatusChange, motion) {
        {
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
    // This is remembered once. The holder it writes is the single remembered flag from
    // OrderDetailDialog.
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
 * slideInVertically and slideOutVertically pass the full content height. Entering starts one
 * height below and rises into place; exiting moves one height upward. For a 50 px badge, enter
 * starts at +50 and exit ends at -50.
 */
private fun floatingMoneyExitOffset(offset: Int): Int = -offset

// Badge with the order revenue shown once the order has been completed.
@Composable
private fun AnimatedVisibilityScope.FloatingMoneyBadge(
    triggerFloatingMoneyAnimDelegate: MutableState<Boolean>,
    order: Order
) {
    // The badge clears its own trigger 1.8 seconds after it first composes, which hides it again.
    // Keyed on Unit, it runs once each time the badge enters composition.
    LaunchedEffect(Unit) {
        // Hiding goes through the trigger state, so AnimatedVisibility plays the exit slide before
        // the badge leaves composition.
        hideFloatingMoneyAnimAfterDelay(triggerFloatingMoneyAnimDelegate)
    }
    Surface(
        shape = appChipShape,
        color = MaterialTheme.colorScheme.surface
    ) {
        // The amount shown is the order's totalRevenue with a plus sign, not the sum received so
        // far.
        Text(
            "+" + formatMoney(order.totalRevenue),
            Modifier.padding(horizontal = 22.dp, vertical = 10.dp),
            color = AccentEmerald,
            fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

// Payment section of an order: paid amount, balance due, and actions to pay or clear the payment.
@Composable
private fun OrderPaymentCard(
    order: Order,
    language: AppLanguage,
    onUpdateOrder: (Order) -> Unit,
    haptic: HapticFeedback,
) {
    // paid, due and status come from the Order extension functions. due decides which actions
    // appear below.
    val paid = order.effectivePaid()
    val due = order.balanceDue()
    val status = order.paymentStatus()
    // The when covers every PaymentStatus without an else, so a new status must get a colour here
    // before this compiles.
    val statusColor = when (status) {
        PaymentStatus.PAID -> AccentEmerald
        PaymentStatus.PARTIAL -> Color(0xFFD4A843)
        PaymentStatus.UNPAID -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The typed amount resets when an order with a different id is shown and after each applied
    // payment.
    var payInput by remember(order.id) { mutableStateOf("") }
    val fieldShape = RoundedCornerShape(12.dp)
    // These fixed container and text colours give the payment field its own look, separate from
    // appFieldColors.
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
        // With due at 5000 kopecks and an empty field, the payment is 5000. Typing an amount that
        // parses to 2000 pays 2000 and leaves 3000 due. Nothing happens when due is already zero.
        val typed = payInput.parseMoneyToKopecks() ?: 0L
        val amount = if (typed > 0) typed else due
        if (amount > 0 && due > 0) {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            onUpdateOrder(order.withAddedPayment(amount))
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
                    status.localizedTitle(language),
                    Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = statusColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        InfoRow(tr("Оплачено", "Paid", "已付"), formatMoney(paid), false)
        // With a balance due, the input and the Pay chip show. A fully paid order with a recorded
        // payment shows Clear payment. With nothing due and nothing paid, only the Paid row shows.
        if (due > 0) {
            Spacer(Modifier.height(8.dp))
            InfoRow(tr("Остаток", "Balance due", "待付"), formatMoney(due), true)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = payInput,
                onValueChange = { payInput = it.filterMoneyInput() },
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
                        onUpdateOrder(order.withClearedPayment())
                    }
                    .padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Full-width tap target, 40 dp high, with the label centred.
 */
@Composable
private fun PaymentActionChip(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color,
    contentColor: Color
) {
    Surface(
        modifier = modifier
            .height(40.dp)
            .clickable(onClick = onClick),
            shape = appChipShape,
            color = containerColor
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = label,
                color = contentColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/*
 * The order status selector row and the label/value info row used inside
 * the order detail dialog.
 */

@Composable
private fun OrderStatusSelector(
    current: OrderStatus,
    enabled: Boolean,
    language: AppLanguage,
    onSelect: (OrderStatus) -> Unit
) {
    // Segmented control with one equal-width segment per OrderStatus entry, in enum order. The
    // current status is filled with its accent.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = appChipShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        Row(
            modifier = Modifier.padding(3.dp).height(34.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val statuses = OrderStatus.entries
            statuses.forEach { status ->
                val selected = current == status
                // The when lists every status without an else, so a new OrderStatus entry needs an
                // accent here first.
                val accent = when (status) {
                    OrderStatus.NEW -> MaterialTheme.colorScheme.secondary
                    OrderStatus.IN_PROGRESS -> AccentAmber
                    OrderStatus.COMPLETED -> AccentEmerald
                }
                // clickable(enabled = false) makes the segments ignore taps when disabled.
                // OrderMainCardContent's handler also checks isCompleted.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .clip(appChipShape)
                        .background(if (selected) accent else Color.Transparent)
                        .clickable(enabled = enabled) { onSelect(status) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = status.localizedTitle(language),
                        color = if (selected) {
                            // The selected IN_PROGRESS segment gets black text on its AccentAmber
                            // fill. Every other selected segment gets white text.
                            if (status == OrderStatus.IN_PROGRESS) Color.Black else Color.White
                        } else {
                            // A disabled selector dims unselected labels to 45 percent alpha.
                            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (enabled) 1f else 0.45f)
                        },
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Label and value each take half the width; the value is right-aligned, and both are cut to two
 * lines with an ellipsis. emphasize enlarges and bolds both, as for the Total row and the balance
 * due.
 */
@Composable
private fun InfoRow(
    label: String,
    value: String,
    emphasize: Boolean = false
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = if (emphasize) 14.sp else 13.sp,
            fontWeight = if (emphasize) FontWeight.SemiBold else FontWeight.Medium,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = value,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = if (emphasize) 16.sp else 14.sp,
            fontWeight = when {
                emphasize -> FontWeight.ExtraBold
                else -> FontWeight.SemiBold
            },
            fontFamily = if (emphasize) AppTitleFontFamily else MaterialTheme.typography.bodyLarge.fontFamily,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Card content with the client name and phone fields, plus the optional address
 * and equipment model fields.
 */
@Composable
private fun ColumnScope.OrderDetailClientFields(
    clientNameDelegate: MutableState<String>,
    fieldShape: RoundedCornerShape,
    fieldColors: TextFieldColors,
    clientPhoneDelegate: MutableState<String>,
    showAddressField: Boolean,
    addressDelegate: MutableState<String>,
    showEquipmentField: Boolean,
    equipmentModelDelegate: MutableState<String>
) {
    // The delegates let the fields read and write the shared drafts directly, so typing updates
    // the state held by OrderDetailDialog.
    var clientName by clientNameDelegate
    var clientPhone by clientPhoneDelegate

    var address by addressDelegate
    var equipmentModel by equipmentModelDelegate

    // Client fields
    val onClientNameChange = remember(clientNameDelegate) { { it: String -> clientName = it } }
    OutlinedTextField(
        value = clientName,
        onValueChange = onClientNameChange,
        label = { Text("Client name") },
        placeholder = { Text("Enter client name") },
        singleLine = true,
        shape = fieldShape,
        colors = fieldColors,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(modifier = Modifier.height(10.dp))
    // Each change lambda is remembered per state holder, so it is not rebuilt on every keystroke.
    val onClientPhoneChange = remember(clientPhoneDelegate) { { it: String -> clientPhone = it } }
    OutlinedTextField(
        value = clientPhone,
        onValueChange = onClientPhoneChange,
        label = { Text("Client phone") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        shape = fieldShape,
        colors = fieldColors,
        modifier = Modifier.fillMaxWidth()
    )
    // Address and equipment fields follow the flags computed in OrderDetailContent from settings
    // and drafts.
    if (showAddressField) {
        Spacer(modifier = Modifier.height(10.dp))
        val onAddressChange = remember(addressDelegate) { { it: String -> address = it } }
        OutlinedTextField(
            value = address,
            onValueChange = onAddressChange,
            label = { Text("Address") },
            singleLine = true,
            shape = fieldShape,
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth()
        )
    }
    if (showEquipmentField) {
        Spacer(modifier = Modifier.height(10.dp))
        val onEquipmentModelChange = remember(equipmentModelDelegate) { { it: String -> equipmentModel = it } }
        OutlinedTextField(
            value = equipmentModel,
            onValueChange = onEquipmentModelChange,
            label = { Text("Equipment model") },
            singleLine = true,
            shape = fieldShape,
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

// Value-change callbacks for the scheduled date and time fields
private fun onScheduledDateChange(scheduledDateDelegate: MutableState<String>, newValue: String) {
    // The date is stored exactly as given; saveEdits trims it when saving.
    scheduledDateDelegate.value = newValue
}

private fun onScheduledTimeChange(scheduledTimeDelegate: MutableState<String>, newValue: String) {
    scheduledTimeDelegate.value = newValue
}

/**
 * Card content with the optional warranty row followed by one field per extra field.
 */
@Composable
private fun ColumnScope.OrderDetailExtraFields(
    showWarrantyField: Boolean,
    warrantyDelegate: MutableState<String>,
    extraFieldsDelegate: MutableState<List<OrderExtraField>>,
    fieldShape: RoundedCornerShape,
    fieldColors: TextFieldColors
) {
    // Each edit writes a new list, so the List held by the state is replaced, not mutated.
    var warranty by warrantyDelegate
    var extraFields by extraFieldsDelegate
    // currentExtraFields is the list drawn in this pass. The change lambdas read extraFields again
    // when they are called, so they always apply to the latest list.
    val currentExtraFields = extraFields

    // Warranty + extras
    if (showWarrantyField) {
        val onWarrantyChange = remember(warrantyDelegate) { { it: String -> warranty = it } }
        WarrantyRow(warranty, onWarrantyChange)
    }
    // A spacer goes before every extra except the first one when there is no warranty row.
    // Warranty shown with two extras gives two spacers; without the warranty row, only one.
    currentExtraFields.forEachIndexed { index, extra ->
        if (showWarrantyField || index > 0) {
            Spacer(modifier = Modifier.height(10.dp))
        }
        // This is remembered per holder and index. If the list length changes, an index keeps its
        // lambda and edits whatever field then sits at that position.
        val onValueChange = remember(extraFieldsDelegate, index) {
            { newValue: String ->
                val updated = extraFields.mapIndexed { i, field ->
                    if (i == index) field.copy(value = newValue) else field
                }
                extraFields = updated
            }
        }
        OutlinedTextField(
            value = extra.value,
            onValueChange = onValueChange,
            label = { Text(extra.name) },
            singleLine = true,
            shape = fieldShape,
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Free-text warranty field: a named period ("Месяц", "Год", ...) or a number of days, as
 * warrantyEndMillis reads it.
 */
@Composable
internal fun WarrantyRow(warranty: String, onWarrantyChange: (String) -> Unit) {
    // It builds its own 16 dp shape and appFieldColors instead of taking them as parameters, which
    // matches the fieldShape set in OrderDetailDialog.
    OutlinedTextField(
        value = warranty,
        onValueChange = onWarrantyChange,
        label = { Text(tr("Гарантия", "Warranty", "保修")) },
        placeholder = { Text(tr("Например: Месяц или 30 дней", "E.g. 30 days", "例如：30 天")) },
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = appFieldColors(),
        modifier = Modifier.fillMaxWidth()
    )
}

// Title of the confirmation shown before an order is completed.
@Composable
private fun statusDialogTitle() {
    // Passed as the title slot of the AlertDialog in OrderDetailDialog.
    Text(tr("Завершить заказ?", "Complete the order?", "完成订单？"), fontWeight = FontWeight.Bold)
}
