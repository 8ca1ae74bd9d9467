package com.dalrolix.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.UserProfile
import com.dalrolix.app.data.model.toNationalPhoneDigits
import com.dalrolix.app.platform.AppBackHandler
import com.dalrolix.app.ui.theme.AppConfirmDialog
import com.dalrolix.app.ui.theme.tr
import dev.chrisbanes.haze.hazeSource
import kotlinx.coroutines.launch

@Composable
fun ProfileEditorScreen(
    profile: UserProfile,
    currentLanguage: AppLanguage,
    onDismiss: () -> Unit,
    onSave: (UserProfile) -> Unit,
    onSignOut: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Starts from the stored name cut to 13 characters so the field and its "n / 13" counter never
    // open past the limit.
    var name by remember { mutableStateOf(profile.name.take(13)) }
    // Bio is likewise cut to 52 characters to match its "n / 52" counter.
    var bio by remember { mutableStateOf(profile.bio.take(52)) }
    var phoneDigits by remember {
        mutableStateOf(profile.phone.toNationalPhoneDigits())
    }
    var avatarIndex by remember { mutableIntStateOf(profile.avatarIndex) }
    var bioFieldActive by remember { mutableStateOf(false) }
    var showSignOutConfirm by remember { mutableStateOf(false) }
    var pendingPhoneChange by remember { mutableStateOf<String?>(null) }
    // Compares national digits on both sides, so a stored number that only differs in formatting
    // does not count as a change.
    val phoneChanged =
        phoneDigits != profile.phone.toNationalPhoneDigits()
    // Trimmed values are compared, so adding or removing only surrounding spaces does not count as
    // an edit: "Anna " against a stored "Anna" is unchanged.
    val profileChanged =
        name.trim() != profile.name ||
            bio.trim() != profile.bio ||
            avatarIndex != profile.avatarIndex
    // Save stays disabled while the phone digits differ from the stored number, even if name, bio
    // or avatar also changed.
    val saveEnabled = profileChanged && !phoneChanged
    val editorColors = MaterialTheme.colorScheme
    val pageColor = editorColors.background
    // Every state uses the page color as container, so fields blend into the background; disabled
    // fields keep readable text and only dim the border.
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
    // Back leaves without saving; the edits live only in this composable's state and are dropped.
    AppBackHandler(onBack = onDismiss)
    // Keeps the end of the form in view while the bio field is focused and the content grows.
    LaunchedEffect(bioFieldActive, scrollState.maxValue) {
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
        val focusManager = LocalFocusManager.current
        val phoneEdited = phoneDigits != profile.phone.toNationalPhoneDigits()
        // imePadding shrinks this column above the keyboard, so the weighted scroll area below
        // shrinks instead of being covered.
        Column(
            modifier =
            Modifier
                .fillMaxSize()
                .imePadding()
                .hazeSource(state = com.dalrolix.app.ui.components.LocalProfileBackdrop.current)
                .background(pageColor),
        ) {
            Column(
                modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(horizontal = 24.dp)
                    .padding(top = AppTheme.dimens.screenTopPadding),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // weight(1f) lets the title wrap to two lines while the Close button keeps its
                    // full width.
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
                    TextButton(
                        onClick = {
                            haptic.performHaptic(HapticEvent.ButtonTap)
                            onDismiss()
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
                        // While the digits differ from the stored number, the phone field takes
                        // the avatar picker's place.
                        if (phoneEdited) {
                            // Input keeps digits only, capped at MAX_PHONE_DIGITS: a pasted "8
                            // (900) 123" becomes "8900123".
                            EditorPhoneField(
                                phoneDigits = phoneDigits,
                                onPhoneDigitsChanged = { digits ->
                                    phoneDigits =
                                        digits.filter(Char::isDigit).take(MAX_PHONE_DIGITS)
                                },
                                enabled = phoneEdited,
                                focusManager = focusManager,
                                fieldColors = editorFields,
                            )
                        } else {
                            AvatarPicker(
                                avatarIndex = avatarIndex,
                                onAvatarSelected = { index ->
                                    avatarIndex = index
                                    haptic.performHaptic(HapticEvent.ToggleChanged)
                                },
                            )
                        }
                    }
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        EditorPreviewProfileBackground()
                    }
                }
                // The SMS hint shows only while the phone digits differ from the stored number.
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
                // Clearing focus first hides the keyboard and sets bioFieldActive to false, which
                // stops the pin-to-bottom scrolling.
                PrimaryButton(
                    text = tr(ru = "Сохранить", en = "Save", zh = "保存"),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = saveEnabled,
                    onClick = {
                        focusManager.clearFocus()
                        haptic.performHaptic(HapticEvent.ProfileSaved)
                        if (phoneEdited) {
                            // A phone change is not saved here; it waits for the confirmation
                            // dialog, which calls onSave itself.
                            pendingPhoneChange = phoneDigits
                            return@PrimaryButton
                        }
                        onSave(
                            profile.copy(
                                name = name.trim(),
                                bio = bio.trim(),
                                avatarIndex = avatarIndex,
                            ),
                        )
                    },
                )
                // The supporting text counts characters left after filterProfileNameInput.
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
                            "${name.length} / 13",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                )
                // A fresh BringIntoViewRequester is remembered for this field; the scrolling
                // itself is driven by the focus handler and the effect above.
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
                            // A one-off animated scroll on focus; the LaunchedEffect then keeps
                            // the view pinned as maxValue grows while typing.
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
                            "${bio.length} / 52",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                )
                Row(
                    modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 48.dp),
                ) {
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

    // Drawn outside the Surface so the dialog overlays the whole editor.
    pendingPhoneChange?.let { newPhoneDigits ->
        PhoneChangeConfirmDialog(
            newPhoneDigits = newPhoneDigits,
            onCancel = {
                phoneDigits = profile.phone.toNationalPhoneDigits()
                pendingPhoneChange = null
            },
            onConfirm = { confirmedPhone ->
                pendingPhoneChange = null
                onSave(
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
    // The dialog is the only path to onSignOut; the outlined button just raises this flag.
    if (showSignOutConfirm) {
        // onSignOut runs before the flag is cleared; dismissing only hides the dialog.
        AppConfirmDialog(
            title = tr(ru = "Выйти из аккаунта?", en = "Sign out?", zh = "退出账号？"),
            body =
            tr(
                ru = "Нужно будет снова войти по номеру телефона. Данные на устройстве сохранятся.",
                en = "You\u2019ll need to sign in with your phone number again. Data on this device will stay.",
                zh = "需要重新用手机号登录。设备上的数据会保留。",
            ),
            confirmLabel = tr(ru = "Выйти", en = "Sign out", zh = "退出"),
            dismissLabel = tr(ru = "Отмена", en = "Cancel", zh = "取消"),
            onConfirm = {
                onSignOut()
                showSignOutConfirm = false
            },
            onDismiss = { showSignOutConfirm = false },
        )
    }
}
