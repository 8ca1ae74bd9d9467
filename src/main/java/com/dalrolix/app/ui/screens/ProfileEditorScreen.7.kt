package com.dalrolix.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrolix.app.data.model.toDisplayPhone
import com.dalrolix.app.ui.theme.tr
import kotlinx.coroutines.CoroutineScope

// Helper lambdas of the phone change confirmation dialog:
// the phone text, code input handling, resend, cancel, verify and the confirm button label.
@Composable
private fun PhoneNumberText(newPhoneDigits: String) {
    Text(
        toDisplayPhone(newPhoneDigits),
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun ConfirmButtonLabel(busy: MutableState<Boolean>) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Reads the same busy state that cancelUnlessBusy checks, so the label shows the verifying
        // text exactly while dismissal is ignored.
        Text(
            if (busy.value) tr("Проверяем…", "Verifying…", "正在验证…") else tr("Подтвердить", "Confirm", "确认"),
            color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Stores the input unchanged; no digit filtering or trimming to codeLength happens here.
 */
fun onCodeChanged(code: MutableState<String>, value: String) { code.value = value }

/**
 * Forwards its arguments unchanged and in order; keep them aligned with the parameters of
 * PhoneChangeConfirmDialogRequestCode if either changes.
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
) = PhoneChangeConfirmDialogRequestCode(scope, sending, newPhoneDigits, msgCodeSendFailed, onCancel, resendIn, codeLength, code)

// Dismissal is ignored while a verification is in progress.
fun cancelUnlessBusy(onCancel: () -> Unit, busy: MutableState<Boolean>) {
    if (!busy.value) onCancel()
}

/**
 * Forwards its arguments unchanged and in order; busy is the same state that ConfirmButtonLabel
 * and cancelUnlessBusy read.
 */
fun verifyEnteredCode(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
    codeLength: MutableIntState,
    newPhoneDigits: String,
    onConfirm: (String) -> Unit,
    msgCodeInvalid: String,
) = PhoneChangeConfirmDialogVerify(scope, busy, code, codeLength, newPhoneDigits, onConfirm, msgCodeInvalid)
