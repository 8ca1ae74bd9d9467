/*
 * Lets the user edit the profile name, bio, avatar and phone number, and sign out; a phone change
 * has to pass an SMS code dialog first. ProfileEditorScreen keeps the edited values in local
 * Compose state, trims them on save and passes the result to onSave. When signed in,
 * sendProfileToServer then uploads the result in the background on a scope that outlives the
 * screen. Any phone edit sends Save to PhoneChangeConfirmDialog instead. That dialog requests a
 * code from ServerApi when it first appears, runs a resend countdown and, once the server accepts
 * the code, calls back so the editor saves the profile with the confirmed number. The dialog's
 * state lives in remembered holders created by PhoneChangeConfirmDialog and passed down to the
 * surface, the content and the request and verify helpers, so all of them read and write the same
 * values.
 */
package com.dalrolix.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.NationalPhoneMask
import com.dalrolix.app.data.model.UserProfile
import com.dalrolix.app.data.model.toDisplayPhone
import com.dalrolix.app.data.model.toNationalPhoneDigits
import com.dalrolix.app.data.network.ServerApi
import com.dalrolix.app.platform.AppBackHandler
import com.dalrolix.app.platform.AppDispatchers
import com.dalrolix.app.platform.showAppMessage
import com.dalrolix.app.ui.profile.ProfileAvatar
import com.dalrolix.app.ui.theme.AccentBlue
import com.dalrolix.app.ui.theme.AccentCoral
import com.dalrolix.app.ui.theme.AppCodeInput
import com.dalrolix.app.ui.theme.AppConfirmDialog
import com.dalrolix.app.ui.theme.AppTitleFontFamily
import com.dalrolix.app.ui.theme.appCardShape
import com.dalrolix.app.ui.theme.appChipShape
import com.dalrolix.app.ui.theme.appImePadding
import com.dalrolix.app.ui.theme.appScreenTitleHeight
import com.dalrolix.app.ui.theme.appScreenTopPadding
import com.dalrolix.app.ui.theme.appStatusBarsPadding
import com.dalrolix.app.ui.theme.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Caps applied on every keystroke by the filter helpers below and shown as the counters under the
 * name and bio fields; for example a 60-character paste into the bio keeps only its first 52
 * characters.
 */
private const val MaxBioLength = 52
private const val MaxNameLength = 13
/**
 * Code length the dialog assumes until a successful request replaces it with the length reported
 * by the server.
 */
private const val PhoneChangeCodeLength = 6
/**
 * Seconds the dialog waits before the resend link becomes active, both when the dialog opens and
 * after each successful code request.
 */
private const val PhoneChangeResendSeconds = 30
/**
 * Number of digits a national number must reach before Save or the Change button can start a phone
 * change.
 */
private const val MAX_PHONE_DIGITS = 10

/**
 * Shows the profile edit form for userProfile. Edits stay in local state until Save: name, bio and
 * avatar changes are saved at once through onSave, while any phone edit first opens the SMS
 * confirmation dialog and is saved only after the code is accepted. onClose runs from the Close
 * button and from system back, discarding edits. onSignOut runs only after the sign-out dialog is
 * confirmed.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ProfileEditorScreen(
    userProfile: UserProfile,
    currentLanguage: AppLanguage,
    onClose: () -> Unit,
    onSave: (UserProfile) -> Unit,
    onSignOut: () -> Unit,
) {
    // The incoming profile is the baseline that every change check compares against and that the
    // phone dialog's Cancel restores the number from.
    val profile = userProfile
    // Saves locally first, then starts the upload; the upload runs on its own scope, so it keeps
    // running after this composable leaves the composition.
    val saveAndSend: (UserProfile) -> Unit = { saved ->
        onSave(saved)
        sendProfileToServer(saved)
    }
    val haptic = LocalHapticFeedback.current
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Edit state is held with remember, so it survives recomposition but starts again from
    // userProfile when the screen re-enters the composition. Name and bio start cut to their caps,
    // so the counters never show more than the maximum.
    var name by remember { mutableStateOf(profile.name.take(MaxNameLength)) }
    var bio by remember { mutableStateOf(profile.bio.take(MaxBioLength)) }
    // Phone state keeps digits only, matching what the field's input handler stores; the mask in
    // EditorPhoneField adds the formatting on display.
    var phoneDigits by remember {
        mutableStateOf(profile.phone.toNationalPhoneDigits())
    }
    var avatarIndex by remember { mutableIntStateOf(profile.avatarIndex) }
    // True while the bio field has focus; it drives the auto-scroll effect below.
    var bioFieldActive by remember { mutableStateOf(false) }
    var showSignOutConfirm by remember { mutableStateOf(false) }
    // A non-null value opens PhoneChangeConfirmDialog for these digits; the dialog's Cancel and
    // Confirm callbacks set it back to null.
    var pendingPhoneChange by remember { mutableStateOf<String?>(null) }
    // Compared against the stored number reduced to digits, so formatting characters inside
    // profile.phone do not count as a change.
    val phoneChanged =
        phoneDigits != profile.phone.toNationalPhoneDigits()
    // Name and bio are compared after trim, so typing only trailing spaces, for example "Ann "
    // against a stored "Ann", leaves Save disabled.
    val profileChanged =
        name.trim() != profile.name ||
            bio.trim() != profile.bio ||
            avatarIndex != profile.avatarIndex
    // A complete new phone number also enables Save, which then opens the SMS confirmation.
    val saveEnabled = profileChanged || (phoneChanged && phoneDigits.length == MAX_PHONE_DIGITS)
    // One colour set is shared by all three text fields. The container is filled with the page
    // colour in every state so the fields blend into the background.
    val editorColors = MaterialTheme.colorScheme
    val pageColor = editorColors.background
    val editorFields = OutlinedTextFieldDefaults.colors(
        focusedTextColor = editorColors.onBackground,
        unfocusedTextColor = editorColors.onBackground,
        disabledTextColor = editorColors.onBackground,
        focusedContainerColor = pageColor,
        unfocusedContainerColor = pageColor,
        disabledContainerColor = pageColor,
        focusedBorderColor = editorColors.primary,
        unfocusedBorderColor = editorColors.outline,
        disabledBorderColor = editorColors.outline.copy(alpha = 0.6f),
        focusedLabelColor = editorColors.primary,
        unfocusedLabelColor = editorColors.onSurfaceVariant,
        disabledLabelColor = editorColors.onSurfaceVariant,
        cursorColor = editorColors.primary,
        focusedSupportingTextColor = editorColors.onSurfaceVariant,
        unfocusedSupportingTextColor = editorColors.onSurfaceVariant,
        disabledSupportingTextColor = editorColors.onSurfaceVariant,
    )
    // System back closes the editor without saving, the same as the Close button.
    AppBackHandler(onBack = onClose)
    // Keeps the end of the form in view while the bio field is focused and the content grows.
    LaunchedEffect(bioFieldActive, scrollState.maxValue) {
        // The effect re-runs whenever maxValue changes while the bio is focused. So a bio growing
        // from three to four lines, or the keyboard padding shrinking the viewport, scrolls to the
        // new end.
        if (bioFieldActive) {
            scrollState.scrollTo(scrollState.maxValue)
        }
    }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = pageColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        // Used by the keyboard actions and by Save to move focus or drop it from the text fields.
        val focusManager = LocalFocusManager.current
        // Recomputed on each recomposition. Any difference from the stored digits counts here,
        // even an incomplete number such as seven digits.
        val phoneEdited = phoneDigits != profile.phone.toNationalPhoneDigits()
        Column(
            modifier =
            Modifier
                .fillMaxSize()
                .imePadding()
                .background(pageColor),
        ) {
            // Only this inner column scrolls. weight(1f) lets it take the height left after the
            // outer column's imePadding, so the form stays above the keyboard.
            Column(
                modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(horizontal = 24.dp)
                    .padding(top = appScreenTopPadding),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        text =
                        tr(
                            ru = "Редактировать профиль",
                            en = "Edit profile",
                            zh = "编辑资料",
                        ),
                        style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.weight(1f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Close discards unsaved edits; the haptic tick fires before onClose runs.
                    TextButton(
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onClose()
                        },
                    ) {
                        Text(
                            text = tr(ru = "Закрыть", en = "Close", zh = "关闭"),
                            color = MaterialTheme.colorScheme.onBackground,
                        )
                    }
                }
                Column(
                    modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(32.dp),
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Large preview of the chosen avatar. It updates as soon as a picker cell
                        // is tapped, because both read the same avatarIndex state.
                        ProfileAvatar(
                            avatarIndex = avatarIndex,
                            size = 92.dp,
                        )
                    }
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Selection only updates local state; it reaches onSave together with the
                        // rest of the form.
                        AvatarPicker(
                            avatarIndex = avatarIndex,
                            onAvatarSelected = { index ->
                                avatarIndex = index
                            },
                        )
                    }
                }
                // Every edit passes through filterProfileNameInput, so a paste longer than the cap
                // is cut to its first MaxNameLength characters rather than rejected.
                OutlinedTextField(
                    value = name,
                    onValueChange = { newName ->
                        name = newName.filterProfileNameInput()
                    },
                    label = {
                        Text(
                            tr(
                                ru = "Имя профиля",
                                en = "Display name",
                                zh = "昵称",
                            ),
                        )
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                    textStyle = MaterialTheme.typography.bodyLarge,
                    colors = editorFields,
                    keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        keyboardType = KeyboardType.Text,
                    ),
                    keyboardActions =
                    KeyboardActions(
                        onNext = { focusManager.moveFocus(FocusDirection.Down) },
                        onDone = { focusManager.clearFocus() },
                    ),
                    supportingText = {
                        Text(
                            "${name.length} / $MaxNameLength",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                )
                OutlinedTextField(
                    value = bio,
                    onValueChange = { newBio ->
                        bio = newBio.filterProfileBioInput()
                    },
                    label = {
                        Text(
                            tr(
                                ru = "Описание профиля",
                                en = "Profile bio",
                                zh = "简介",
                            ),
                        )
                    },
                    modifier =
                    Modifier
                        .fillMaxWidth()
                        .bringIntoViewRequester(remember { BringIntoViewRequester() })
                        .onFocusChanged { focusState ->
                            bioFieldActive = focusState.isFocused
                            // Animates to the bottom at the moment the bio gains focus; the
                            // LaunchedEffect above then keeps the view there as the content grows.
                            if (focusState.isFocused) {
                                scope.launch {
                                    scrollState.animateScrollTo(scrollState.maxValue)
                                }
                            }
                        },
                    minLines = 3,
                    maxLines = 4,
                    shape = MaterialTheme.shapes.large,
                    textStyle = MaterialTheme.typography.bodyLarge,
                    colors = editorFields,
                    keyboardOptions =
                    KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                    supportingText = {
                        Text(
                            "${bio.length} / $MaxBioLength",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                )
                // Input keeps the national digits only, capped at MAX_PHONE_DIGITS: a pasted "8
                // (900) 123" becomes "8900123", and "+7 912 345-67-89" drops its country code.
                EditorPhoneField(
                    phoneDigits = phoneDigits,
                    onPhoneDigitsChanged = { digits ->
                        phoneDigits =
                            digits.toNationalPhoneDigits().take(MAX_PHONE_DIGITS)
                    },
                    phoneChanged = phoneEdited && phoneDigits.length == MAX_PHONE_DIGITS,
                    onChangePhone = { pendingPhoneChange = phoneDigits },
                    focusManager = focusManager,
                    fieldColors = editorFields,
                )
                // The hint appears for any edit of the number, including an incomplete one, while
                // the Change button waits for a full number.
                if (phoneEdited) {
                    Text(
                        text =
                        tr(
                            ru = "Сохраните изменения, чтобы подтвердить новый номер по SMS.",
                            en = "Save to confirm your new number by SMS.",
                            zh = "保存后需通过短信确认新号码。",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Save stays disabled until saveEnabled holds. A click first drops focus, so the
                // keyboard closes before either the dialog path or the direct save runs.
                PrimaryButton(
                    text = tr(ru = "Сохранить", en = "Save", zh = "保存"),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = saveEnabled,
                    onClick = {
                        focusManager.clearFocus()
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        if (phoneEdited) {
                            // Any phone edit opens the confirmation dialog instead of saving. The
                            // name, bio and avatar edits are then saved together with the
                            // confirmed number in the dialog's onConfirm below.
                            pendingPhoneChange = phoneDigits
                            return@PrimaryButton
                        }
                        saveAndSend(
                            profile.copy(
                                name = name.trim(),
                                bio = bio.trim(),
                                avatarIndex = avatarIndex,
                            ),
                        )
                    },
                )
                Row(
                    modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 48.dp),
                ) {
                    // This button only opens the confirmation; onSignOut is called from the dialog
                    // at the end of this composable.
                    OutlinedButton(
                        onClick = { showSignOutConfirm = true },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(50.dp),
                        border =
                        BorderStroke(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.error.copy(alpha = 0.52f),
                        ),
                        colors =
                        ButtonDefaults.outlinedButtonColors(
                            containerColor = Color.Transparent,
                            contentColor = MaterialTheme.colorScheme.error,
                        ),
                        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
                    ) {
                        Text(tr(ru = "Выйти из аккаунта", en = "Sign out", zh = "退出账号"))
                    }
                }
            }
        }
    }

    // Shown while pendingPhoneChange is non-null. Cancel puts the stored number back in the field
    // but keeps the other edits. Confirm receives the number in display form from the dialog and
    // saves it, with the trimmed name and bio and the chosen avatar, in a newly built UserProfile.
    pendingPhoneChange?.let { newPhoneDigits ->
        PhoneChangeConfirmDialog(
            newPhoneDigits = newPhoneDigits,
            onCancel = {
                phoneDigits = profile.phone.toNationalPhoneDigits()
                pendingPhoneChange = null
            },
            onConfirm = { confirmedPhone ->
                pendingPhoneChange = null
                saveAndSend(
                    UserProfile(
                        name = name.trim(),
                        bio = bio.trim(),
                        phone = confirmedPhone,
                        avatarIndex = avatarIndex,
                    ),
                )
            },
        )
    }
    // On confirm, onSignOut runs before the flag is cleared; dismissing only hides the dialog.
    if (showSignOutConfirm) {
        AppConfirmDialog(
            title = tr(ru = "Выйти из аккаунта?", en = "Sign out?", zh = "退出账号？"),
            text =
            tr(
                ru = "Нужно будет снова войти по номеру телефона. Данные на устройстве сохранятся.",
                en = "You\u2019ll need to sign in with your phone number again. Data on this device will stay.",
                zh = "需要重新用手机号登录。设备上的数据会保留。",
            ),
            confirmText = tr(ru = "Выйти", en = "Sign out", zh = "退出"),
            dismissText = tr(ru = "Отмена", en = "Cancel", zh = "取消"),
            onConfirm = {
                onSignOut()
                showSignOutConfirm = false
            },
            onDismiss = { showSignOutConfirm = false },
        )
    }
}

/**
 * Number of avatar cells in the picker, so picker indices run from 0 to 7.
 */
private const val avatarCount = 8

// Outlives the editor, which closes as soon as the profile is saved.
private val profileUploadScope = CoroutineScope(SupervisorJob() + AppDispatchers.io)

// Sends the saved name and avatar to the server when signed in; the local save does not wait for it.
private fun sendProfileToServer(profile: UserProfile) {
    // Without an authorized session nothing is uploaded; the local save through onSave has already
    // happened by this point.
    if (!ServerApi.isAuthorized) return
    // Because of the SupervisorJob, one failed upload does not cancel the scope, so uploads after
    // later saves can still run.
    profileUploadScope.launch {
        // Sends the name of the preset loaded from AppPreferences along with the profile name and
        // avatar index.
        ServerApi.updateProfile(profile.name, profile.avatarIndex, AppPreferences.loadPreset().name)
    }
}

// Trims the length-limited inputs of the editor to the counters shown under the fields.
private fun String.filterProfileNameInput(): String = take(MaxNameLength)
private fun String.filterProfileBioInput(): String = take(MaxBioLength)

/**
 * Draws the avatarCount avatars as a grid of four per row, with the selected index at full opacity
 * and the rest at 0.45. Tapping a cell gives a haptic tick and reports its index through
 * onAvatarSelected; the caller owns the selection. Cells share each row's width by weight. For
 * example, with 8 avatars chunked(4) yields [0..3] and [4..7], and the cell in row 1, column 2
 * gets index 1 * 4 + 2 = 6.
 */
@Composable
private fun AvatarPicker(
    avatarIndex: Int,
    onAvatarSelected: (Int) -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    Column(modifier = Modifier.fillMaxWidth()) {
        // ── Сетка выбора аватара (2 строки × 4 колонки) ───────────────────
        val rowSize = 4
        (0 until avatarCount).chunked(rowSize).forEachIndexed { rowIdx, row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the position within the row is used; the avatar index is rebuilt from the
                // row and column numbers.
                row.forEachIndexed { colIdx, _ ->
                    val index = rowIdx * rowSize + colIdx
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // indication = null removes the ripple, so the alpha alone marks the
                        // selection. The click lambda is remembered per haptic, index and
                        // callback, so recomposition does not build a new one.
                        ProfileAvatar(
                            avatarIndex = index,
                            modifier = Modifier.alpha(if (index == avatarIndex) 1f else 0.45f).clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = remember(haptic, index, onAvatarSelected) {
                                    {
                                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        onAvatarSelected(index)
                                    }
                                }
                            ),
                            size = 64.dp,
                        )
                    }
                }
                // Pads a short last row with empty weighted spacers, so its cells keep the width
                // of full rows. With 9 avatars the last row holds one cell and gets three spacers;
                // with 8 nothing is added.
                repeat(rowSize - row.size) { Spacer(Modifier.weight(1f)) }
            }
            // Отступ только между строками, не после последней.
            if (rowIdx < (avatarCount - 1) / rowSize) Spacer(Modifier.height(10.dp))
        }
    }
}

// ── Поле: Номер телефона ──────────────────────────────────────────
// В состоянии хранятся только цифры; NationalPhoneMask форматирует их
// при отображении.
@Composable
private fun EditorPhoneField(
    phoneDigits: String,
    onPhoneDigitsChanged: (String) -> Unit,
    phoneChanged: Boolean,
    onChangePhone: () -> Unit,
    focusManager: FocusManager,
    fieldColors: TextFieldColors,
) {
    // Captured here so the Change button's click can give a haptic tick outside composition.
    val haptic = LocalHapticFeedback.current
    // Shows phoneDigits through NationalPhoneMask and passes raw input to onPhoneDigitsChanged,
    // where the caller reduces it to digits. The "+7 " prefix is drawn outside the value and is
    // never part of the stored digits.
    OutlinedTextField(
        value = phoneDigits,
        onValueChange = onPhoneDigitsChanged,
        label = { Text(tr("Телефон", "Phone", "手机号")) },
        prefix = { Text("+7 ") },
        leadingIcon = { Icon(Icons.Default.Phone, null) },
        shape = RoundedCornerShape(16.dp),
        singleLine = true,
        visualTransformation = NationalPhoneMask,
        colors = fieldColors,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Phone,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
        modifier = Modifier
            .fillMaxWidth()
            .imePadding(),
        supportingText = {
            Text(
                text = when {
                    // The caller passes phoneChanged as "edited and complete", so the Change
                    // prompt takes priority over the full-length hint. An edited number with fewer
                    // digits falls through to the 10-digit prompt.
                    phoneChanged -> tr(
                        "Нажмите «Сменить», чтобы подтвердить новый номер",
                        "Tap “Change” to confirm the new number",
                        "点击“更换”以确认新号码"
                    )
                    // Reached only when phoneChanged is false, so a complete number here is the
                    // stored one and is labelled as the sign-in number.
                    phoneDigits.length == MAX_PHONE_DIGITS -> tr(
                        "Номер входа в аккаунт",
                        "Account sign-in number",
                        "登录账号手机号"
                    )
                    else -> tr(
                        "Введите 10 цифр номера",
                        "Enter the 10-digit number",
                        "请输入10位手机号"
                    )
                }
            )
        },
        trailingIcon = {
            if (phoneChanged) {
                // The Change button appears only while phoneChanged holds. Its onChangePhone opens
                // the same confirmation dialog that Save opens.
                Surface(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onChangePhone()
                    },
                    modifier = Modifier.padding(end = 8.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.primary
                ) {
                    Text(
                        text = tr("Сменить", "Change", "更换"),
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
                    )
                }
            }
        }
    )
}

/**
 * Filled primary button used for Save. When disabled it keeps the primary hue at 35% opacity, with
 * its text at 60%, so it still reads as the main action.
 */
@Composable
private fun PrimaryButton(
    text: String,
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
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
        Text(text)
    }
}

/**
 * Each pair reads or writes the value of the one editor state holder passed in.
 */
private fun readName(name: MutableState<String>) = name.value
private fun writeName(name: MutableState<String>, value: String) { name.value = value }
private fun readBio(bio: MutableState<String>) = bio.value
private fun writeBio(bio: MutableState<String>, value: String) { bio.value = value }
private fun readPhoneDigits(phoneDigits: MutableState<String>) = phoneDigits.value
private fun writePhoneDigits(phoneDigits: MutableState<String>, value: String) { phoneDigits.value = value }
private fun readAvatarIndex(avatarIndex: MutableIntState) = avatarIndex.intValue
private fun writeAvatarIndex(avatarIndex: MutableIntState, value: Int) { avatarIndex.intValue = value }
private fun readKeepBioVisible(keepBioVisible: MutableState<Boolean>) = keepBioVisible.value
private fun writeKeepBioVisible(keepBioVisible: MutableState<Boolean>, value: Boolean) { keepBioVisible.value = value }
private fun readConfirmSignOut(confirmSignOut: MutableState<Boolean>) = confirmSignOut.value
private fun writeConfirmSignOut(confirmSignOut: MutableState<Boolean>, value: Boolean) { confirmSignOut.value = value }
private fun readPendingPhoneChange(pendingPhoneChange: MutableState<String>) = pendingPhoneChange.value
private fun writePendingPhoneChange(pendingPhoneChange: MutableState<String>, value: String) { pendingPhoneChange.value = value }

// Trims the name and bio, cuts them to their maximum lengths and hands the profile to onSave.
private fun saveProfile(
    onSave: (UserProfile) -> Unit,
    name: MutableState<String>,
    bio: MutableState<String>,
    avatarIndex: MutableIntState,
    phone: String,
) {
    onSave(
        UserProfile(
            readName(name).trim().take(MaxNameLength),
            readBio(bio).trim().take(MaxBioLength),
            readAvatarIndex(avatarIndex),
            phone,
        )
    )
}

// Asks for the code sent to the new phone number before the number is saved.
@Composable
internal fun PhoneChangeConfirmDialog(
    newPhoneDigits: String,
    onCancel: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Tied to the dialog's composition. Request and verify coroutines are cancelled when the
    // dialog leaves, for example after Cancel or Confirm clears pendingPhoneChange.
    val scope = rememberCoroutineScope()
    // All dialog state is created here and passed down as holders, so the surface, the content and
    // the helpers share a single copy.
    val code = remember { mutableStateOf("") }
    // Starts at PhoneChangeCodeLength and is replaced by the server's reported length after each
    // successful code request.
    val codeLength = remember { mutableIntStateOf(PhoneChangeCodeLength) }
    // busy marks a verification in flight; sending marks a code request in flight. Each flag
    // guards its own action against repeats.
    val busy = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    // The countdown starts at PhoneChangeResendSeconds even before the first request has answered.
    val resendIn = remember { mutableIntStateOf(PhoneChangeResendSeconds) }

    // Messages are resolved here in the current language and passed as plain strings to the
    // helpers that show them from coroutines.
    val msgCodeSendFailed = tr(
        "Не удалось отправить код. Попробуйте позже.",
        "Couldn't send the code. Try again later.",
        "验证码发送失败，请稍后重试。",
    )
    val msgCodeInvalid = tr(
        "Неверный или просроченный код.",
        "Invalid or expired code.",
        "验证码错误或已过期。",
    )

    // Binds the dialog's holders to phoneChangeConfirmDialogRequestCode, so the first request and
    // later resends update the same state.
    fun requestCode() = phoneChangeConfirmDialogRequestCode(
        scope, newPhoneDigits, sending, code, codeLength, msgCodeSendFailed, onCancel, resendIn,
    )

    // Keyed on Unit, so the code is requested once when the dialog first appears, not on every
    // recomposition.
    LaunchedEffect(Unit) { requestCode() }

    // Counts the resend timer down once per second.
    LaunchedEffect(resendIn.intValue) {
        // Keyed on the value itself: each decrement restarts the effect, which waits another
        // second. So 30 reaches 0 after about 30 seconds and then stops. A reset to a different
        // value after a successful request restarts the count.
        if (resendIn.intValue <= 0) return@LaunchedEffect
        delay(1000)
        resendIn.intValue -= 1
    }

    // Back presses and outside taps are ignored, and onDismissRequest does nothing. The dialog
    // closes only through Cancel, a failed code request or an accepted code, each of which leads
    // the caller to clear pendingPhoneChange.
    Dialog(onDismissRequest = { }, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
        phoneChangeConfirmDialogSurface(
            scope, newPhoneDigits, msgCodeSendFailed, onCancel, code, codeLength, resendIn, busy, sending, onConfirm, msgCodeInvalid,
        )
    }
}

/**
 * Plain getters and setters over the dialog's holders, used by the request and verify helpers
 * outside composition.
 */
private fun codeValue(code: MutableState<String>): String = code.value
private fun setCodeValue(code: MutableState<String>, value: String) { code.value = value }

private fun codeLengthValue(codeLength: MutableIntState): Int = codeLength.intValue
private fun setCodeLengthValue(codeLength: MutableIntState, value: Int) { codeLength.intValue = value }

private fun busyValue(busy: MutableState<Boolean>): Boolean = busy.value
private fun setBusyValue(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun sendingValue(sending: MutableState<Boolean>): Boolean = sending.value
private fun setSendingValue(sending: MutableState<Boolean>, value: Boolean) { sending.value = value }

private fun resendInValue(resendIn: MutableIntState): Int = resendIn.intValue
private fun setResendInValue(resendIn: MutableIntState, value: Int) { resendIn.intValue = value }

// Requests a verification code for the new phone number unless a request is already running.
private fun phoneChangeConfirmDialogRequestCode(
    scope: CoroutineScope,
    newPhoneDigits: String,
    sending: MutableState<Boolean>,
    code: MutableState<String>,
    codeLength: MutableIntState,
    msgCodeSendFailed: String,
    onCancel: () -> Unit,
    resendIn: MutableIntState,
) {
    // While a request is in flight, a further resend or the first-composition call returns here
    // without sending.
    if (sendingValue(sending)) return
    // sending is raised inside the coroutine and lowered as soon as the server answers, before the
    // result is handled.
    scope.launch {
        setSendingValue(sending, true)
        val result = ServerApi.requestPhoneChangeCode(newPhoneDigits)
        setSendingValue(sending, false)
        when (result) {
            is ServerApi.ApiResult.Ok -> {
                // A successful send restarts the resend countdown from the full
                // PhoneChangeResendSeconds.
                setResendInValue(resendIn, PhoneChangeResendSeconds)
                // The server decides how many characters the code has; the input width and the
                // confirm check both follow this value.
                setCodeLengthValue(codeLength, result.value.codeLengthInt)
                // A dev code from the server pre-fills the field; otherwise the field is cleared.
                setCodeValue(code, result.value.devCode ?: codeValue(code))
                if (result.value.devCode == null) setCodeValue(code, "")
            }
            is ServerApi.ApiResult.Fail -> {
                // A failed send shows the message and closes the dialog through onCancel, which in
                // the editor also puts the stored number back.
                showAppMessage(msgCodeSendFailed)
                onCancel()
            }
        }
    }
}

/**
 * Sends the entered code for the new number to the server and reports success through onConfirm,
 * with the number converted by toDisplayPhone. It does nothing while a check is running or when
 * the code length differs from codeLength, for example five characters against a six-character
 * code. On failure the code is cleared and msgCodeInvalid is shown, leaving the dialog open for
 * another try or a resend. busy is raised only for the duration of the server call.
 */
private fun phoneChangeConfirmDialogVerify(
    scope: CoroutineScope,
    newPhoneDigits: String,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
    codeLength: MutableIntState,
    onConfirm: (String) -> Unit,
    msgCodeInvalid: String,
) {
    if (busyValue(busy)) return
    if (codeValue(code).length != codeLengthValue(codeLength)) return
    scope.launch {
        setBusyValue(busy, true)
        val result = ServerApi.confirmPhoneChange(newPhoneDigits, codeValue(code).trim())
        setBusyValue(busy, false)
        when (result) {
            is ServerApi.ApiResult.Ok ->
                onConfirm(newPhoneDigits.toDisplayPhone())
            is ServerApi.ApiResult.Fail -> {
                setCodeValue(code, "")
                showAppMessage(msgCodeInvalid)
            }
        }
    }
}

private fun phoneChangeConfirmDialogIgnoreDismiss() {}

/**
 * Puts the dialog content on a card-shaped surface in the theme's surface colour and forwards
 * every state holder and callback unchanged.
 */
@Composable
private fun phoneChangeConfirmDialogSurface(
    scope: CoroutineScope,
    newPhoneDigits: String,
    msgCodeSendFailed: String,
    onCancel: () -> Unit,
    code: MutableState<String>,
    codeLength: MutableIntState,
    resendIn: MutableIntState,
    busy: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    onConfirm: (String) -> Unit,
    msgCodeInvalid: String
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = appCardShape,
        color = MaterialTheme.colorScheme.surface,
        content = {
            phoneChangeConfirmDialogContent(
                scope = scope,
                newPhoneDigits = newPhoneDigits,
                msgCodeSendFailed = msgCodeSendFailed,
                onCancel = onCancel,
                codeDelegate = code,
                codeLengthDelegate = codeLength,
                resendInDelegate = resendIn,
                busyDelegate = busy,
                sendingDelegate = sending,
                onConfirm = onConfirm,
                msgCodeInvalid = msgCodeInvalid,
            )
        }
    )
}

/**
 * Lays out the title, the explanation, the target number, the code input, the resend link and the
 * Cancel and Confirm buttons. Reads go through delegated properties over the passed holders, so
 * this content recomposes when the request coroutine, the countdown or the verify coroutine
 * changes them. Actions are handed to the helper functions together with the holders themselves.
 */
@Composable
private fun phoneChangeConfirmDialogContent(
    scope: CoroutineScope,
    newPhoneDigits: String,
    msgCodeSendFailed: String,
    onCancel: () -> Unit,
    codeDelegate: MutableState<String>,
    codeLengthDelegate: MutableIntState,
    resendInDelegate: MutableIntState,
    busyDelegate: MutableState<Boolean>,
    sendingDelegate: MutableState<Boolean>,
    onConfirm: (String) -> Unit,
    msgCodeInvalid: String,
) {
    // Property delegation over the shared holders: reading code here reads codeDelegate.value, so
    // the content observes the same state the helpers change.
    var code by codeDelegate
    var codeLength by codeLengthDelegate
    var resendIn by resendInDelegate
    var busy by busyDelegate
    var sending by sendingDelegate

    Column(
        modifier = Modifier.padding(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = tr("Смена номера телефона", "Phone number change", "更换手机号"),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = AppTitleFontFamily,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = tr(
                "Мы отправили SMS с кодом на новый номер. Введите код, чтобы подтвердить смену.",
                "We sent an SMS code to the new number. Enter it to confirm the change.",
                "我们已向新号码发送短信验证码，请输入以确认更换。",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )

        Spacer(Modifier.height(14.dp))
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.Phone,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(12.dp))
                // Shows the new number formatted by toDisplayPhone rather than the raw digits.
                PhoneNumberText(newPhoneDigits)
            }
        }

        Spacer(Modifier.height(16.dp))
        // The input length follows codeLength, so it changes if the server reports a different
        // length.
        AppCodeInput(
            value = code,
            onValueChange = { onCodeChanged(codeDelegate, it) },
            length = codeLength,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(12.dp))
        // Resend becomes clickable only after the countdown ends and no confirmation is running.
        val resendEnabled = resendIn <= 0 && !busy
        // For example, resendIn 12 gives "Resend in 12s"; at 0 the label switches to the
        // send-again text.
        val resendLabel = if (resendIn > 0) {
            tr(
                "Повторная отправка через $resendIn с",
                "Resend in ${resendIn}s",
                "${resendIn} 秒后可重新发送",
            )
        } else {
            tr("Отправить код ещё раз", "Send code again", "重新发送验证码")
        }
        // When resendEnabled is false, the label is greyed and the click is switched off together.
        Text(
            text = resendLabel,
            color = if (resendEnabled) AccentBlue else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = resendEnabled,
            ) {
                // Goes through resendCode, which reuses the request path, so a request still in
                // flight is not sent twice.
                resendCode(
                    scope, sendingDelegate, newPhoneDigits, msgCodeSendFailed, onCancel, resendInDelegate, codeLengthDelegate, codeDelegate,
                )
            },
        )

        Spacer(Modifier.height(18.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel is ignored while a verification runs, but it still works during a code
            // request.
            Surface(
                onClick = { cancelUnlessBusy(onCancel, busyDelegate) },
                shape = appChipShape,
                color = MaterialTheme.colorScheme.surfaceVariant,
                modifier = Modifier.weight(1f).height(48.dp),
            ) {
                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                    Text(
                        text = tr("Отмена", "Cancel", "取消"),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // Confirm only acts when exactly codeLength characters are entered and no check is
            // running. The same rule dims the button below.
            Surface(
                onClick = {
                    verifyEnteredCode(scope, busyDelegate, codeDelegate, codeLengthDelegate, newPhoneDigits, onConfirm, msgCodeInvalid)
                },
                shape = appChipShape,
                color = MaterialTheme.colorScheme.primary.let { c ->
                    if (code.length == codeLength && !busy) c else c.copy(alpha = 0.4f)
                },
                modifier = Modifier.weight(1f).height(48.dp),
            ) {
                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                    // The spinner replaces the label for as long as the verification call is
                    // running.
                    if (busy) {
                        CircularProgressIndicator(
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(18.dp),
                        )
                    } else {
                        // ConfirmButtonLabel chooses its own text from the same busy holder.
                        ConfirmButtonLabel(busyDelegate)
                    }
                }
            }
        }
    }
}

// Helper lambdas of the phone change confirmation dialog:
// the phone text, code input handling, resend, cancel, verify and the confirm button label.
@Composable
private fun PhoneNumberText(newPhoneDigits: String) {
    Text(
        newPhoneDigits.toDisplayPhone(),
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
    )
}

/**
 * Centred label for the confirm button: "Verifying…" while busy holds, otherwise "Confirm", both
 * in the onPrimary colour.
 */
@Composable
private fun ConfirmButtonLabel(busy: MutableState<Boolean>) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            if (busy.value) tr("Проверяем…", "Verifying…", "正在验证…") else tr("Подтвердить", "Confirm", "确认"),
            color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Stores the input's value as is; the confirm path, not this setter, checks that the length
 * matches codeLength.
 */
fun onCodeChanged(code: MutableState<String>, value: String) { code.value = value }

/**
 * Forwards its arguments unchanged, in the parameter order of phoneChangeConfirmDialogRequestCode.
 */
fun resendCode(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    newPhoneDigits: String,
    msgCodeSendFailed: String,
    onCancel: () -> Unit,
    resendIn: MutableIntState,
    codeLength: MutableIntState,
    code: MutableState<String>,
) = phoneChangeConfirmDialogRequestCode(scope, newPhoneDigits, sending, code, codeLength, msgCodeSendFailed, onCancel, resendIn)

// Dismissal is ignored while a verification is in progress.
fun cancelUnlessBusy(onCancel: () -> Unit, busy: MutableState<Boolean>) {
    if (!busy.value) onCancel()
}

/**
 * Forwards its arguments unchanged, in the parameter order of phoneChangeConfirmDialogVerify; busy
 * is the same state that ConfirmButtonLabel and cancelUnlessBusy read.
 */
fun verifyEnteredCode(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
    codeLength: MutableIntState,
    newPhoneDigits: String,
    onConfirm: (String) -> Unit,
    msgCodeInvalid: String,
) = phoneChangeConfirmDialogVerify(scope, newPhoneDigits, busy, code, codeLength, onConfirm, msgCodeInvalid)
