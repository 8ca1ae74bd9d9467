package com.dalrolix.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalrolix.app.data.model.UserProfile

private fun readName(name: MutableState<String>) = name.value
private fun writeName(name: MutableState<String>, value: String) { name.value = value }
private fun readBio(bio: MutableState<String>) = bio.value
private fun writeBio(bio: MutableState<String>, value: String) { bio.value = value }
private fun readPhoneDigits(phoneDigits: MutableState<String>) = phoneDigits.value
private fun writePhoneDigits(phoneDigits: MutableState<String>, value: String) { phoneDigits.value = value }
/**
 * MutableIntState holds the index as a primitive Int, so reads and writes avoid boxing.
 */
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
    // Trimming runs before the cut, so the limits count only the inner text, and the cut can still
    // leave a trailing space: "Mary Ann Lee Jones" becomes "Mary Ann Lee ". Blank input is saved
    // as an empty string rather than stopping the save, and the phone is passed through unchanged.
    onSave(
        UserProfile(
            readName(name).trim().take(13),
            readBio(bio).trim().take(52),
            readAvatarIndex(avatarIndex),
            phone,
        )
    )
}
