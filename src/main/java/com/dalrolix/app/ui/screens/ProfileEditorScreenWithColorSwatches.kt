/*
 * Renders a scrollable profile editor that keeps local, editable copies of a UserProfile's name,
 * bio, avatar swatch and phone digits, and reports changes only through onSave. The Save button
 * sends the edited name, bio and avatar together with the stored phone. A phone edit reaches
 * onSave only through the Change button and PhoneChangeConfirmDialog. Sign-out is gated by an
 * AlertDialog driven by confirmSignOut. The editable state is keyed on profile, so passing in a
 * new profile object discards unsaved edits and reloads the fields from it.
 */
package com.dalrolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dalrolix.app.data.model.UserProfile
import com.dalrolix.app.data.model.toNationalPhoneDigits
import com.dalrolix.app.ui.theme.tr
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The screen never assigns to profile. It hands a newly built UserProfile to onSave, so the caller
 * decides whether to persist it and pass a fresh profile back in.
 */
@Composable
fun ProfileEditorScreen(
    profile: UserProfile,
    onSave: (UserProfile) -> Unit,
    onSignOut: () -> Unit
) {
    val scrollState = rememberScrollState()
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Trimming to 13 here matches the limit in the name field's onValueChange. A stored
    // 20-character name would otherwise start over the limit, and since each deletion still leaves
    // it above 13 (19, 18, ...), every edit would be rejected.
    var name by remember(profile) { mutableStateOf(profile.name.take(13)) }
    // Trimmed to 52 for the same reason as name, matching the bio field's limit.
    var bio by remember(profile) { mutableStateOf(profile.bio.take(52)) }
    // The same conversion is applied to the stored phone for phoneChanged and on cancel, so every
    // comparison uses one form of the number.
    var phoneDigits by remember(profile) {
        mutableStateOf(profile.phone.toNationalPhoneDigits())
    }
    // Non-null only while the confirm dialog is open; it holds a snapshot of the digits taken when
    // Change was tapped.
    var pendingPhoneChange by remember(profile) { mutableStateOf<String?>(null) }
    // Index into avatars. A stored value outside 0..5 leaves no swatch checked until the user
    // picks one.
    var avatarIndex by remember(profile) { mutableIntStateOf(profile.avatarIndex) }
    var keepBioVisible by remember { mutableStateOf(false) }
    // Not keyed on profile, so an open sign-out dialog survives a profile refresh.
    var confirmSignOut by remember { mutableStateOf(false) }

    // Six swatch colours. The list position is what gets saved as avatarIndex, so reordering
    // changes which colour existing profiles show.
    val avatars = listOf(
        Color(0xFF2A3ED1), Color(0xFFD05A57), Color(0xFF61779E),
        Color(0xFF501065), Color(0xFFF29C1D), Color(0xFF30BE6E)
    )

    // Any dismissal, whether back, an outside tap or Cancel, only clears the flag. onSignOut runs
    // solely from the confirm button, after the dialog is closed.
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            title = { Text(tr("Выйти из аккаунта?", "Sign out?", "退出账号？")) },
            text = {
                Text(
                    tr(
                        "Профиль останется на этом устройстве",
                        "Your profile stays on this device",
                        "资料会保存在本机"
                    )
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmSignOut = false
                        onSignOut()
                    }
                ) {
                    Text(tr("Выйти", "Sign out", "退出"))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmSignOut = false }) {
                    Text(tr("Отмена", "Cancel", "取消"))
                }
            }
        )
    }

    // Recomputed on every recomposition. Typing back the stored digits makes it false again, which
    // hides the Change button.
    val phoneChanged = phoneDigits != profile.phone.toNationalPhoneDigits()

    // Saves the edited name, bio and avatar together with the given phone number.
    fun saveProfile(phone: String) = onSave(
        UserProfile(
            name = name,
            bio = bio,
            avatarIndex = avatarIndex,
            phone = phone
        )
    )

    // navigationBarsPadding comes before verticalScroll, so the scrolling viewport stops above the
    // navigation bar, while the horizontal padding applies inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .verticalScroll(scrollState)
            .padding(horizontal = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(12.dp))

        // Passes profile.phone rather than phoneDigits, so an unconfirmed phone edit is left out
        // of the save. The edit stays in the field, with the Change button still shown, unless the
        // caller supplies a new profile, which resets every keyed field.
        Surface(
            onClick = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                saveProfile(profile.phone)
            },
            modifier = Modifier.padding(bottom = 8.dp),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.secondary
        ) {
            Text(
                text = tr("Сохранить", "Save", "保存"),
                color = MaterialTheme.colorScheme.onSecondary,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp)
            )
        }

        Spacer(Modifier.height(12.dp))

        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(horizontal = 8.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            // Selection is by position: the swatch whose index equals avatarIndex gets the raised
            // 4 dp shadow and the check mark.
            itemsIndexed(avatars) { index, color ->
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .shadow(if (avatarIndex == index) 4.dp else 1.dp, CircleShape, false)
                        .clip(CircleShape)
                        .background(color)
                        .clickable {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            // Only updates local state. The choice reaches onSave on the next Save
                            // or confirmed phone change, since both paths read avatarIndex.
                            avatarIndex = index
                        },
                    contentAlignment = Alignment.Center
                ) {
                    if (avatarIndex == index) {
                        Icon(
                            Icons.Default.Check,
                            null,
                            tint = Color.White,
                            modifier = Modifier.size(24.dp)
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))

        // Input longer than 13 characters is dropped whole rather than cut, so pasting a
        // 20-character string leaves the old name unchanged.
        OutlinedTextField(
            value = name,
            onValueChange = {
                if (it.length <= 13) {
                    name = it
                }
            },
            label = { Text(tr("Имя", "Name", "昵称")) },
            maxLines = 1,
            keyboardOptions = KeyboardOptions.Default.copy(
                imeAction = ImeAction.Next
            ),
            shape = RoundedCornerShape(16.dp),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            trailingIcon = {
                Text("${name.length}/13")
            }
        )

        Spacer(Modifier.height(16.dp))

        // Same whole-input rejection as the name field, at 52 characters.
        OutlinedTextField(
            value = bio,
            onValueChange = {
                if (it.length <= 52) {
                    bio = it
                }
            },
            label = { Text(tr("О себе", "About", "简介")) },
            maxLines = 5,
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Default
            ),
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged {
                    keepBioVisible = it.isFocused
                    if (it.isFocused) {
                        // Each focus gain launches its own scroll. The 250 ms wait means maxValue
                        // is read after any layout change in that time, so the column scrolls to
                        // its current bottom.
                        scope.launch {
                            delay(250)
                            scrollState.animateScrollTo(scrollState.maxValue)
                        }
                    }
                },
            trailingIcon = {
                Text("${bio.length}/52")
            }
        )

        Spacer(Modifier.height(16.dp))

        // Each edit is normalised through toNationalPhoneDigits, the same function used on the
        // stored phone, so phoneChanged compares like with like.
        OutlinedTextField(
            value = phoneDigits,
            onValueChange = { phoneDigits = it.toNationalPhoneDigits() },
            label = { Text(tr("Телефон", "Phone", "手机号")) },
            prefix = { Text("+1 ") },
            leadingIcon = { Icon(Icons.Default.Phone, null) },
            shape = RoundedCornerShape(16.dp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Done
            ),
            modifier = Modifier
                .fillMaxWidth()
                .imePadding(),
            supportingText = {
                Text(
                    text = when {
                        // phoneChanged is tested first, so a changed number shows the Change
                        // prompt even when it is not 10 digits. For example, deleting one digit
                        // from a stored 10-digit number shows this prompt, not the entry hint; the
                        // 10-digit checks apply only while the number is unchanged.
                        phoneChanged -> tr(
                            "Нажмите «Сменить», чтобы подтвердить новый номер",
                            "Tap “Change” to confirm the new number",
                            "点击“更换”以确认新号码"
                        )
                        phoneDigits.length == 10 -> tr(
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
                    // Copies the current digits into pendingPhoneChange, which opens the confirm
                    // dialog at the end of this screen.
                    Surface(
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            pendingPhoneChange = phoneDigits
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

        Spacer(Modifier.height(24.dp))

        // Transparent, so it adds only 1 dp of blank space between the spacers.
        HorizontalDivider(
            thickness = 1.dp,
            color = Color.Transparent
        )

        Spacer(Modifier.height(24.dp))

        Spacer(Modifier.height(24.dp))

        // Only opens the confirmation dialog; signing out happens in that dialog's confirm button.
        TextButton(
            onClick = { confirmSignOut = true },
            modifier = Modifier.padding(bottom = 8.dp)
        ) {
            Text(
                text = tr("Выйти из аккаунта", "Sign out", "退出账号"),
                color = Color(0xFFB3261E)
            )
        }

        Spacer(Modifier.height(16.dp))
        // The Column already pads for the navigation bar outside its scroll area. This spacer adds
        // that inset again, plus 32 dp, at the end of the scrolled content.
        Spacer(Modifier
            .navigationBarsPadding()
            .height(32.dp))
    }

    // Shown while a phone change is pending. Cancel restores the field to the stored digits, which
    // clears phoneChanged. Confirm saves the phone handed back by the dialog along with the
    // current name, bio and avatar. Both paths clear pendingPhoneChange first, which closes the
    // dialog.
    pendingPhoneChange?.let { newPhone ->
        PhoneChangeConfirmDialog(
            newPhoneDigits = newPhone,
            onCancel = {
                pendingPhoneChange = null
                phoneDigits = profile.phone.toNationalPhoneDigits()
            },
            onConfirm = { confirmedPhone ->
                pendingPhoneChange = null
                saveProfile(confirmedPhone)
            }
        )
    }
}
