/*
 * Shows a Compose screen that edits a UserProfile and hands an edited copy back through onSave.
 * Editable values live in local state seeded once from profile: name and bio in rememberSaveable,
 * and avatar index, phone digits and two flags in plain remember. A fixed top bar holds back and
 * save, a weighted scrollable form holds the avatar preview, the avatar picker and three text
 * fields, and a sign-out surface sits below the form. Taps in the picker and on the phone check
 * button write straight into that local state, which recomposes the preview and the field hints.
 */
package com.dalrolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrolix.app.data.model.NationalPhoneMask
import com.dalrolix.app.data.model.UserProfile
import com.dalrolix.app.data.model.toNationalPhoneDigits
import com.dalrolix.app.ui.profile.ProfileAvatar
import com.dalrolix.app.ui.theme.AccentCoral
import com.dalrolix.app.ui.theme.appChipShape
import com.dalrolix.app.ui.theme.appImePadding
import com.dalrolix.app.ui.theme.appScreenTitleHeight
import com.dalrolix.app.ui.theme.appScreenTopPadding
import com.dalrolix.app.ui.theme.appStatusBarsPadding
import com.dalrolix.app.ui.theme.tr
import kotlinx.coroutines.launch

/**
 * Number of selectable avatars: the picker draws indices 0 until 8, chunked into rows of 4, so it
 * shows two full rows.
 */
private const val avatarCount = 8

/**
 * onDismiss is wired to the back arrow and onSave to the save button. pageColor paints both the
 * whole screen and the top bar, so the bar blends with the page while the form scrolls beneath it.
 */
@Composable
fun ProfileEditorScreen(
    profile: UserProfile,
    onSave: (UserProfile) -> Unit,
    onDismiss: () -> Unit,
    onLogout: () -> Unit,
    pageColor: Color = MaterialTheme.colorScheme.background,
) {
    // Captured once per composition and shared by the save button, each avatar cell and the phone
    // check button; it is also a key of each avatar cell's remembered click lambda.
    val haptic = LocalHapticFeedback.current

    // rememberSaveable without keys: the text survives configuration changes, but a new profile
    // passed in while the screen stays composed does not reset it.
    var name by rememberSaveable { mutableStateOf(profile.name) }
    var bio by rememberSaveable { mutableStateOf(profile.bio) }
    // Plain remember, so unlike name and bio this resets to profile.avatarIndex when the activity
    // is recreated.
    var avatarIndex by remember { mutableIntStateOf(profile.avatarIndex) }
    // Только цифры национального номера; маску при отображении рисует NationalPhoneMask.
    var phoneDigits by remember {
        // Seeded once from the stored phone; later changes to profile.phone are not picked up
        // while this state lives.
        mutableStateOf(profile.phone.toNationalPhoneDigits())
    }
    // Stays null until the phone check button is tapped, which stores the current ten digits here.
    var pendingPhoneChange by remember { mutableStateOf<String?>(null) }
    // Starts false; the sign-out surface at the bottom sets it to true.
    var confirmSignOut by remember { mutableStateOf(false) }

    // Shared by the form's verticalScroll and the bio focus handler, which animates this same
    // state to its end.
    val scrollState = rememberScrollState()

    // Когда клавиатура открыта, поле «О себе» скроллится в видимую зону.
    val scope = rememberCoroutineScope()
    // Mirrors the bio field's focus; the focus handler sets it on every focus change.
    var keepBioVisible by remember { mutableStateOf(false) }

    // Read once per recomposition and passed to all three text fields so they share one colour
    // set.
    val fieldColors = OutlinedTextFieldDefaults.colors()
    // Recomputed on each recomposition from name: "   " gives false and greys out the save button,
    // while " Ann " gives true.
    val saveEnabled = name.isNotBlank()

    // Column order matters: the top bar has its natural height, the form takes the remaining
    // height through weight(1f), and the sign-out surface is laid out last, so it stays below the
    // form instead of scrolling with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageColor)
            .appStatusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Top bar ─────────────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(pageColor)
                .padding(top = appScreenTopPadding)
                .height(appScreenTitleHeight)
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // ── Строка заголовка: ← + Заголовок ───────────────────────────────
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back calls onDismiss directly; edits held in local state are not passed to
                // onSave on this path.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                Spacer(Modifier.width(4.dp))
                // tr is given the Russian, English and Chinese strings in that order, as with
                // every label on this screen.
                Text(
                    text = tr("Редактирование профиля", "Edit profile", "编辑资料"),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground,
                )
            }

            // Кнопка «Сохранить».
            Button(
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onSave(
                        profile.copy(
                            name = name.trim(),
                            bio = bio.trim(),
                            avatarIndex = avatarIndex,
                        )
                    )
                },
                enabled = saveEnabled,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    disabledContainerColor = MaterialTheme.colorScheme.primary
                        .copy(alpha = 0.35f),
                    disabledContentColor = MaterialTheme.colorScheme.onPrimary
                        .copy(alpha = 0.6f),
                ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // The save button's click plays a haptic tick before calling onSave, and it only
                // fires while saveEnabled holds.
                Text(tr("Сохранить", "Save", "保存"))
            }
        }

        // ── Прокручиваемая форма ───────────────────────────────────────────────
        // Форма занимает место между top bar и кнопкой выхода и прокручивается,
        // если не помещается; appImePadding держит её над клавиатурой.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds()
                .appImePadding()
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ── Большой аватар ────────────────────────────────────────────────
            ProfileAvatar(
                avatarIndex = avatarIndex,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                size = 92.dp,
            )
            // Gap between the large 92 dp preview and the avatar grid below it.
            Spacer(Modifier.height(20.dp))

            // ── Сетка выбора аватара (2 строки × 4 колонки) ───────────────────
            val rowSize = 4
            (0 until avatarCount).chunked(rowSize).forEachIndexed { rowIdx, row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The cell index is rebuilt from row and column: row 1, column 2 gives 1 * 4 +
                    // 2 = 6.
                    row.forEachIndexed { colIdx, _ ->
                        val index = rowIdx * rowSize + colIdx
                        // weight(1f) gives each of the four cells an equal share of the row width,
                        // with 10 dp gaps between cells.
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Each cell draws the avatar at 64 dp. indication = null removes the
                            // press ripple, and the click lambda is remembered per haptic and
                            // index, so the same lambda is reused across recompositions.
                            ProfileAvatar(
                                avatarIndex = index,
                                modifier = Modifier.clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = remember(haptic, index) {
                                        {
                                            // Gives a haptic tick as the selection changes.
                                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                            // The large preview at the top reads the same
                                            // avatarIndex state, so it recomposes to the picked
                                            // avatar.
                                            avatarIndex = index
                                        }
                                    }
                                ),
                                size = 64.dp,
                            )
                        }
                    }
                    // Pads a short last row with weighted spacers so its cells keep the width of a
                    // full row: with 8 avatars both rows are full and this adds nothing, while
                    // with 6 the second row would get 2 spacers.
                    repeat(rowSize - row.size) { Spacer(Modifier.weight(1f)) }
                }
                // Отступ только между строками, не после последней.
                if (rowIdx < (avatarCount - 1) / rowSize) Spacer(Modifier.height(10.dp))
            }
            // The row gap after the last row is skipped by the condition above: (8 - 1) / 4 = 1,
            // so only row 0 gets one.
            Spacer(Modifier.height(24.dp))

            // ── Поле: Имя ─────────────────────────────────────────────────────
            OutlinedTextField(
                modifier = Modifier.fillMaxWidth(),
                value = name,
                onValueChange = { raw -> name = raw },
                label = { Text(tr("Имя", "Name", "名字")) },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = fieldColors,
                supportingText = { Text("${name.length}") }
            )
            // Gap between the name and bio fields.
            Spacer(Modifier.height(12.dp))

            // ── Поле: О себе (мин. 2 строки) ─────────────────────────────────
            OutlinedTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focus ->
                        keepBioVisible = focus.isFocused
                        // Scrolling is started only on gaining focus; losing focus only clears
                        // keepBioVisible.
                        if (focus.isFocused) {
                            // Animates to maxValue, the bottom of the form, so the phone field
                            // below bio also comes into view; the animation runs in scope and is
                            // tied to this composition.
                            scope.launch { scrollState.animateScrollTo(scrollState.maxValue) }
                        }
                    },
                value = bio,
                onValueChange = { raw -> bio = raw },
                label = { Text(tr("О себе", "About", "关于我")) },
                textStyle = TextStyle(
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 16.sp,
                    lineHeight = 18.sp
                ),
                minLines = 2,
                maxLines = 3,
                shape = RoundedCornerShape(16.dp),
                colors = fieldColors,
                supportingText = { Text("${bio.length}") }
            )
            // Gap between the bio and phone fields.
            Spacer(Modifier.height(12.dp))

            // ── Поле: Номер телефона ──────────────────────────────────────────
            // В состоянии хранятся только цифры; NationalPhoneMask форматирует их
            // при отображении. Полный номер, отличный от сохранённого, считается
            // изменённым и требует подтверждения.
            val phoneChanged = phoneDigits.length == 10 &&
                    phoneDigits != profile.phone.toNationalPhoneDigits()

            // Input keeps only the national digits, at most 10, so the mask never sees other
            // characters. Pasting "+7 912 345-67-89" yields "9123456789": the country code is
            // dropped.
            OutlinedTextField(
                modifier = Modifier.fillMaxWidth(),
                value = phoneDigits,
                onValueChange = { next ->
                    phoneDigits = next.toNationalPhoneDigits()
                },
                label = { Text(tr("Телефон", "Phone", "电话")) },
                prefix = { Text("+7") },
                singleLine = true,
                isError = phoneDigits.isNotEmpty() && phoneDigits.length != 10,
                visualTransformation = NationalPhoneMask,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                shape = RoundedCornerShape(16.dp),
                colors = fieldColors,
                supportingText = {
                    if (phoneChanged) {
                        // Shown instead of the digit counter whenever phoneChanged holds, next to
                        // the check button.
                        Text(tr("Подтвердите новый номер", "Confirm the new number", "请确认新号码"))
                    } else {
                        // Counter for an incomplete or unchanged number: 7 digits show "7/10" with
                        // the error outline, while 0 digits show "0/10" without it.
                        Text("${phoneDigits.length}/10")
                    }
                },
                trailingIcon = {
                    if (phoneChanged) {
                        // This button exists only while phoneChanged is true; tapping it plays a
                        // haptic tick and records the current digits in pendingPhoneChange.
                        IconButton(onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            pendingPhoneChange = phoneDigits
                        }) {
                            // Icon-only button; it has no text label.
                            Icon(Icons.Default.Check, contentDescription = null)
                        }
                    }
                },
            )
            // Bottom spacer inside the scrolled content, so the phone field is not flush against
            // the lower edge of the form when scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }

        // ── Кнопка «Выйти» — отдельный sibling, pinned над IME ──────────────
        // Opens the confirm dialog.
        Surface(
            onClick = { confirmSignOut = true },
            shape = appChipShape,
            color = AccentCoral,
            modifier = Modifier
                .fillMaxWidth()
                .appImePadding()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 12.dp)
                .height(48.dp),
        ) {
            // The Box centres the label inside the 48 dp coral surface, whose width follows the 20
            // dp side padding.
            Box(contentAlignment = Alignment.Center) {
                // White is fixed here instead of taken from the theme, because the container is
                // the fixed AccentCoral colour.
                Text(tr("Выйти", "Sign out", "退出登录"), color = Color.White)
            }
        }
    }
}
