/*
 * Renders the contacts list and the full-screen client editor with Compose. ClientsScreen filters
 * the incoming clients by the search query off the main thread, then shows them as clickable rows
 * with an order-count badge looked up by client id, and a tap passes the client to onEditClient.
 * ClientEditorScreen keeps the form fields in local state seeded from its initial values, trims
 * them on save and passes them to onConfirm. It offers create-order and delete actions only for an
 * existing client given those callbacks, and delete first opens a confirmation dialog driven by a
 * local flag. The custom fields come from merging the form settings with the client's stored
 * fields.
 */
package com.dalrolix.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.ClientFormSettings
import com.dalrolix.app.data.model.OrderExtraField
import com.dalrolix.app.platform.AppBackHandler
import com.dalrolix.app.platform.AppDispatchers
import com.dalrolix.app.ui.theme.AppEmptyState
import com.dalrolix.app.ui.theme.AppFormDivider
import com.dalrolix.app.ui.theme.AppFormFieldRow
import com.dalrolix.app.ui.theme.AccentCoral
import com.dalrolix.app.ui.theme.appBottomContentPadding
import com.dalrolix.app.ui.theme.appCardShape
import com.dalrolix.app.ui.theme.appChipShape
import com.dalrolix.app.ui.theme.appImePadding
import com.dalrolix.app.ui.theme.appScreenTitleHeight
import com.dalrolix.app.ui.theme.appScreenTopPadding
import com.dalrolix.app.ui.theme.appStatusBarsPadding
import com.dalrolix.app.ui.theme.AppTitleFontFamily
import com.dalrolix.app.ui.theme.LocalAppLanguage
import com.dalrolix.app.ui.theme.tr
import kotlinx.coroutines.withContext

/** Контакты: строка списка — имя, телефон, без даты. */
@Composable
fun ClientsScreen(
    clients: List<Client>,
    clientOrderCounts: Map<String, Int>,
    searchQuery: String = "",
    listHeader: @Composable (() -> Unit)? = null,
    reselectTick: Int = 0,
    onEditClient: (Client) -> Unit = {},
) {
    val haptic = LocalHapticFeedback.current
    val lang = LocalAppLanguage.current
    val listState = rememberLazyListState()
    // Each rise of reselectTick scrolls the list back to the top, while the starting value 0 is
    // skipped so the first composition does not animate a scroll.
    LaunchedEffect(reselectTick) {
        if (reselectTick > 0) listState.animateScrollToItem(0)
    }

    // The filtered list is recomputed whenever clients or searchQuery change, and until the first
    // result arrives it holds an empty list.
    val visibleClients by produceState(emptyList<Client>(), clients, searchQuery) {
        val query = searchQuery.trim()
        // Filtering runs on the IO dispatcher so a long list does not block composition, and a
        // blank or whitespace-only query returns the input list unchanged.
        value = withContext(AppDispatchers.io) {
            if (query.isBlank()) clients else clients.filter { it.matchesClientSearch(query) }
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(
            start = 20.dp,
            top = appScreenTopPadding,
            end = 20.dp,
            bottom = appBottomContentPadding,
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The optional header is its own lazy item with a fixed key, so it scrolls with the rows
        // and shows above both the empty state and the list.
        listHeader?.let { hdr ->
            item(key = "contacts_header", contentType = "header") { hdr() }
        }
        // The empty message depends on the raw query: with no query it says there are no clients
        // yet, and with a query it says nothing was found.
        if (visibleClients.isEmpty()) {
            item(key = "empty_clients_state") {
                AppEmptyState(
                    message = if (searchQuery.isBlank()) {
                        tr("Клиентов пока нет", "No clients yet", "暂无客户")
                    } else {
                        tr("Клиенты не найдены", "No clients found", "未找到客户")
                    },
                    modifier = Modifier
                        .fillParentMaxHeight(0.55f)
                        .fillMaxWidth(),
                )
            }
        } else {
            // Rows are keyed by client id, so duplicate ids in the list would break LazyColumn
            // keys, and a client missing from clientOrderCounts gets a count of 0 and no badge.
            items(
                count = visibleClients.size,
                key = { i -> visibleClients[i].id },
                contentType = { "client_row" },
            ) { index ->
                val client = visibleClients[index]
                // Each tap gives haptic feedback before it calls onEditClient with that row's
                // client.
                ClientItemRow(
                    client = client,
                    orderCount = clientOrderCounts[client.id] ?: 0,
                    language = lang,
                    onOpen = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onEditClient(client)
                    },
                )
            }
        }
    }
}

/**
 * Draws one contact card with the name or a fallback title on the first line, the phone or a
 * dimmed placeholder on the second, and an order-count chip on the right when the count is
 * positive.
 */
@Composable
private fun ClientItemRow(
    client: Client,
    orderCount: Int,
    language: AppLanguage,
    onOpen: () -> Unit,
) {
    // The title falls back from name to phone to a "no name" label, so a client with a blank name
    // but a phone shows the phone twice, as title and as subtitle.
    val title = client.name.ifBlank {
        client.phone.ifBlank {
            tr("Без имени", "No name", "未命名")
        }
    }
    // A phone of only spaces counts as missing and becomes null, which switches the subtitle to
    // the placeholder at 70% alpha.
    val phone = client.phone.trim().ifBlank { null }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen),
        shape = appCardShape,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f).padding(end = 12.dp),
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    text = phone ?: tr("Нет телефона", "No phone", "无电话"),
                    color = if (phone != null) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A count of zero or below shows no chip at all.
            if (orderCount > 0) {
                Surface(
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.16f),
                    shape = appChipShape,
                ) {
                    // Russian plural form is picked from the last two digits first: 1 and 21 give
                    // "заказ", 2 and 34 give "заказа", while 11, 14, 112 and 25 give "заказов",
                    // because the 11..14 check runs before the last-digit checks.
                    val ru = when {
                        orderCount % 100 in 11..14 -> "$orderCount заказов"
                        orderCount % 10 == 1 -> "$orderCount заказ"
                        orderCount % 10 in 2..4 -> "$orderCount заказа"
                        else -> "$orderCount заказов"
                    }
                    // This call passes the row's language explicitly along with the Russian and
                    // English strings and a bare number, and English switches only between "1
                    // order" and "N orders".
                    Text(
                        text = tr(
                            ru,
                            if (orderCount == 1) "1 order" else "$orderCount orders",
                            language,
                            "$orderCount",
                        ),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/** Полноэкранная карточка контакта: редактирование, создание заказа и удаление из контактов. */
@Composable
fun ClientEditorScreen(
    title: String,
    isNew: Boolean = true,
    initialName: String = "",
    initialPhone: String = "",
    initialAddress: String = "",
    initialNotes: String = "",
    initialExtraFields: List<OrderExtraField> = emptyList(),
    formSettings: ClientFormSettings = ClientFormSettings(),
    onDismiss: () -> Unit,
    onCreateOrder: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onConfirm: (
        name: String,
        phone: String,
        address: String,
        notes: String,
        extraFields: List<OrderExtraField>,
    ) -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    // Each field's state is keyed on its initial value, so if the caller supplies a different
    // initial value the user's edits to that field are dropped and the new value is shown.
    var name by remember(initialName) { mutableStateOf(initialName) }
    var phone by remember(initialPhone) { mutableStateOf(initialPhone) }
    var address by remember(initialAddress) { mutableStateOf(initialAddress) }
    var notes by remember(initialNotes) { mutableStateOf(initialNotes) }
    // Extra fields are seeded from the merge of form settings and stored fields, and edits replace
    // the whole list with an updated copy.
    var extraFields by remember(initialExtraFields) {
        mutableStateOf(mergeClientExtraFields(formSettings, initialExtraFields))
    }
    // Whether the delete confirmation dialog is open; it starts closed and is cleared by cancel,
    // by dismiss, and just before onDelete runs.
    var confirmDelete by remember { mutableStateOf(false) }
    // The trimmed values drive both the save check and the values handed to onConfirm, so leading
    // and trailing spaces are never saved.
    val trimmedName = name.trim()
    val trimmedPhone = phone.trim()
    val trimmedAddress = address.trim()
    val trimmedNotes = notes.trim()
    // Saving needs both a name and a phone, e.g. a whitespace-only name or an empty phone keeps the
    // button disabled.
    val canSave = trimmedName.isNotBlank() && trimmedPhone.isNotBlank()
    // An address that is already stored stays visible even when the form setting hides the field,
    // so existing data is never hidden from editing, and clearing it to retype keeps the field.
    val showAddress = formSettings.address || initialAddress.isNotBlank()
    // Notes follow the same rule as the address: a stored comment keeps its field visible even
    // when the form setting turns it off.
    val showNotes = formSettings.notes || initialNotes.isNotBlank()

    // System back closes the editor through onDismiss without saving, the same as the top-left
    // button.
    AppBackHandler(onBack = onDismiss)

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .appStatusBarsPadding()
                .appImePadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = appScreenTopPadding)
                    .height(appScreenTitleHeight)
                    .padding(start = 4.dp, end = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onDismiss) {
                    // Draws a chevron pointing left in a 22 dp box: the stroke starts near the top
                    // right at 76% width, goes to the left middle at 32% width and returns to the
                    // bottom right.
                    Canvas(modifier = Modifier.size(22.dp)) {
                        val path = Path().apply {
                            val x = size.width * 0.62f
                            moveTo(x + size.width * 0.14f, size.height * 0.16f)
                            lineTo(size.width * 0.32f, size.height * 0.5f)
                            lineTo(x + size.width * 0.14f, size.height * 0.84f)
                        }
                        drawPath(
                            path = path,
                            color = Color.White,
                            style = Stroke(
                                width = 3.2f,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                            ),
                        )
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = title,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = (-0.4).sp,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontFamily = AppTitleFontFamily,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The subtitle appears only when an existing client is being edited.
                    if (!isNew) {
                        Text(
                            text = tr("Карточка клиента", "Client card", "客户资料"),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            // Only the form card scrolls, while the title row above and the action buttons below
            // stay fixed, and appImePadding on the outer column keeps them above the keyboard.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 12.dp),
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = appCardShape,
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Column {
                        AppFormFieldRow(
                            label = tr("Имя", "Name", "姓名"),
                            value = name,
                            onValueChange = { name = it },
                            placeholder = tr("Обязательно", "Required", "必填"),
                        )
                        AppFormDivider()
                        AppFormFieldRow(
                            label = tr("Телефон", "Phone", "电话"),
                            value = phone,
                            onValueChange = { phone = it },
                            placeholder = "+7 …",
                            keyboardType = KeyboardType.Phone,
                        )
                        if (showAddress) {
                            AppFormDivider()
                            AppFormFieldRow(
                                label = tr("Адрес", "Address", "地址"),
                                value = address,
                                onValueChange = { address = it },
                                placeholder = tr("Улица, дом", "Street, building", "街道、门牌"),
                            )
                        }
                        if (showNotes) {
                            AppFormDivider()
                            AppFormFieldRow(
                                label = tr("Комментарий", "Comment", "备注"),
                                value = notes,
                                onValueChange = { notes = it },
                                placeholder = tr("Необязательно", "Optional", "可选"),
                                singleLine = false,
                            )
                        }
                        // Each extra field edit rebuilds the list and changes only the entry at
                        // the tapped index, so the order and ids of the other fields stay as they
                        // were.
                        extraFields.forEachIndexed { index, field ->
                            AppFormDivider()
                            AppFormFieldRow(
                                label = field.name,
                                value = field.value,
                                onValueChange = { value ->
                                    extraFields = extraFields.mapIndexed { i, item ->
                                        if (i == index) item.copy(value = value) else item
                                    }
                                },
                                placeholder = tr("Необязательно", "Optional", "可选"),
                            )
                        }
                    }
                }
            }

            // The save button, create-order link and delete button sit outside the scroll area so
            // they stay reachable on long forms.
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            ) {
                // The canSave check is repeated inside the handler, so this lambda does nothing if
                // it is called while the form is invalid.
                val confirmSave = {
                    if (canSave) {
                        // Extra field values are trimmed and fields with a blank name are dropped
                        // before saving, while fields with a name but an empty value are still
                        // passed on.
                        onConfirm(
                            trimmedName,
                            trimmedPhone,
                            trimmedAddress,
                            trimmedNotes,
                            extraFields
                                .map { it.copy(value = it.value.trim()) }
                                .filter { it.name.isNotBlank() },
                        )
                    }
                }
                Button(
                    onClick = confirmSave,
                    enabled = canSave,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    shape = appChipShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                        disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                ) {
                    Text(
                        text = if (isNew) {
                            tr("Сохранить клиента", "Save client", "保存客户")
                        } else {
                            tr("Сохранить", "Save", "保存")
                        },
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp,
                    )
                }

                // Create order is offered only for a saved client, so it is hidden in create mode
                // even when a callback is given.
                if (!isNew && onCreateOrder != null) {
                    ClientTextAction(
                        text = tr("Создать заказ", "Create order", "创建订单"),
                        onClick = onCreateOrder,
                    )
                }

                // The delete button only opens the confirmation dialog, and onDelete runs only
                // from the dialog's confirm button.
                if (!isNew && onDelete != null) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = appChipShape,
                        color = AccentCoral,
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            confirmDelete = true
                        },
                    ) {
                        Text(text = tr("Удалить", "Delete", "删除"))
                    }
                }
            }
        }
    }

    // The dialog needs both the flag and a non-null onDelete, so it never opens in a mode without
    // delete.
    if (confirmDelete && onDelete != null) {
        // Tapping outside or pressing back on the dialog only closes it and leaves the client
        // untouched.
        Dialog(onDismissRequest = { confirmDelete = false }) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = appCardShape,
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                ) {
                    Text(
                        text = tr("Удалить контакт?", "Delete contact?", "删除联系人？"),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = AppTitleFontFamily,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = tr(
                            "Клиент пропадёт из контактов. Заказы останутся.",
                            "The client will be removed from Contacts. Orders will stay.",
                            "客户将从联系人中删除。订单会保留。",
                        ),
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        lineHeight = 20.sp,
                    )
                    Spacer(modifier = Modifier.height(18.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp),
                            shape = appChipShape,
                            color = MaterialTheme.colorScheme.surfaceVariant,
                            onClick = { confirmDelete = false },
                        ) {
                            Text(text = tr("Отмена", "Cancel", "取消"))
                        }
                        // Confirm closes the dialog before it calls onDelete, and its stronger
                        // long-press haptic sets it apart from the lighter tap used elsewhere.
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp),
                            shape = appChipShape,
                            color = AccentCoral,
                            onClick = {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                confirmDelete = false
                                onDelete()
                            },
                        ) {
                            Text(text = tr("Удалить", "Delete", "删除"))
                        }
                    }
                }
            }
        }
    }
}

/**
 * A full-width text link with a clipped ripple, which defaults to the muted onSurfaceVariant
 * color.
 */
@Composable
private fun ClientTextAction(
    text: String,
    onClick: () -> Unit,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(appChipShape)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * A client matches if the query appears in the name, phone, address, notes, equipment model, or
 * any extra field's name or value.
 */
private fun Client.matchesClientSearch(query: String): Boolean {
    // Text fields are compared ignoring case, while the phone uses a plain substring match, so
    // "555" matches "+1 555 0100" but a phone typed with other separators will not.
    return name.contains(query, ignoreCase = true) ||
        phone.contains(query) ||
        address.contains(query, ignoreCase = true) ||
        notes.contains(query, ignoreCase = true) ||
        equipmentModel.contains(query, ignoreCase = true) ||
        extraFields.any { field ->
            field.name.contains(query, ignoreCase = true) ||
                field.value.contains(query, ignoreCase = true)
        }
}

/** Сначала включённые поля из настроек формы, затем заполненные поля, которых в настройках нет. */
private fun mergeClientExtraFields(
    settings: ClientFormSettings,
    existing: List<OrderExtraField>,
): List<OrderExtraField> {
    // Stored fields are indexed by id and by name, and associateBy keeps the last entry for a
    // repeated key, so with two stored fields named "Model" only the later one can match by name.
    val existingById = existing.associateBy { it.id }
    val existingByName = existing.associateBy { it.name }
    // Enabled settings fields with non-blank names keep their settings order; each one takes the
    // stored field with the same id, or else the one with the same name under the settings id, or
    // else a new empty field.
    val fromSettings = settings.customFields
        .filter { it.enabled && it.name.isNotBlank() }
        .map { field ->
            existingById[field.id]
                ?: existingByName[field.name]?.copy(id = field.id)
                ?: OrderExtraField(id = field.id, name = field.name, value = "")
        }
    // Ids and names already taken by settings fields mark which stored fields are already covered,
    // so none appears twice.
    val usedIds = fromSettings.map { it.id }.toSet()
    val usedNames = fromSettings.map { it.name }.toSet()
    // Leftover stored fields are kept only when their value is non-blank and both id and name are
    // unused. For example, a filled field for a disabled setting comes back here, while an empty
    // leftover field is dropped.
    val legacy = existing.filter {
        it.value.isNotBlank() && it.id !in usedIds && it.name !in usedNames
    }
    // Example: settings A (enabled), stored [x:"A"="1", y:"Z"="2", z:"Q"=""] gives [A with
    // settings id and value "1", y:"Z"="2"], because x is matched by name and z is empty.
    return fromSettings + legacy
}
