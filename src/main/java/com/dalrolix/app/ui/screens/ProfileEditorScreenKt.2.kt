package com.dalrolix.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import com.dalrolix.app.data.model.toDisplayPhone
import com.dalrolix.app.data.network.ServerApi
import com.dalrolix.app.platform.showAppMessage
import com.dalrolix.app.ui.theme.appCardShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // A second request is skipped while one is in flight. The flag is raised only once the
    // coroutine runs.
    if (sendingValue(sending)) return
    scope.launch {
        setSendingValue(sending, true)
        val r = ServerApi.requestPhoneChangeCode(newPhoneDigits)
        // The flag is cleared before the result is checked, so a failed request also unblocks the
        // next one.
        setSendingValue(sending, false)
        when (r) {
            is ServerApi.ApiResult.Ok -> {
                // The 30-step resend countdown restarts only after a successful send.
                setResendInValue(resendIn, 30)
                setCodeLengthValue(codeLength, r.value.codeLengthInt)
                // A dev code from the server pre-fills the field; otherwise the field is cleared.
                setCodeValue(code, r.value.devCode ?: codeValue(code))
                if (r.value.devCode == null) setCodeValue(code, "")
            }
            is ServerApi.ApiResult.Fail -> {
                showAppMessage(msgCodeSendFailed)
                // A failed send closes the dialog after the message is shown.
                onCancel()
            }
        }
    }
}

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
    // Verification only starts once the entered code has exactly the expected length: with
    // codeLength 6, "12345" returns here. The count includes any spaces, which are trimmed only
    // when sending.
    if (codeValue(code).length != codeLengthValue(codeLength)) return
    scope.launch {
        setBusyValue(busy, true)
        val r = ServerApi.confirmPhoneChange(newPhoneDigits, codeValue(code).trim())
        // Busy is reset before the result is handled, so either outcome allows another attempt.
        setBusyValue(busy, false)
        when (r) {
            is ServerApi.ApiResult.Ok ->
                onConfirm(newPhoneDigits.toDisplayPhone())
            is ServerApi.ApiResult.Fail -> {
                // Clearing the code means verification stays blocked until a full-length code is
                // typed again.
                setCodeValue(code, "")
                showAppMessage(msgCodeInvalid)
            }
        }
    }
}

private fun phoneChangeConfirmDialogLambda81Lambda80() {}

@Composable
private fun phoneChangeConfirmDialogLambda97(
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
            phoneChangeConfirmDialogLambda97Lambda96(
                scope = scope,
                newPhoneDigits = newPhoneDigits,
                msgCodeSendFailed = msgCodeSendFailed,
                onCancel = onCancel,
                code = code,
                codeLength = codeLength,
                resendIn = resendIn,
                busy = busy,
                sending = sending,
                onConfirm = onConfirm,
                msgCodeInvalid = msgCodeInvalid,
            )
        }
    )
}
