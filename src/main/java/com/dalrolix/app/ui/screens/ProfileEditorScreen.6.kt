package com.dalrolix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrolix.app.ui.theme.AppCodeInput
import com.dalrolix.app.ui.theme.AccentBlue
import com.dalrolix.app.ui.theme.appChipShape
import com.dalrolix.app.ui.theme.AppTitleFontFamily
import com.dalrolix.app.ui.theme.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Dialog body for confirming a phone change by SMS code. All state lives in caller-owned
 * MutableState holders, so every write here updates the caller and survives this content leaving
 * composition.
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
    var code by codeDelegate
    var codeLength by codeLengthDelegate
    var resendIn by resendInDelegate
    var busy by busyDelegate
    var sending by sendingDelegate
    val newPhone = newPhoneDigits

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
            androidx.compose.foundation.layout.Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.Phone,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    text = newPhone,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        // The input length follows codeLength, which can change after a resend.
        AppCodeInput(
            value = code,
            onValueChange = { code = it },
            length = codeLength,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(12.dp))
        // Resend becomes clickable only after the countdown ends and no confirmation is running.
        val resendEnabled = resendIn <= 0 && !busy
        // While counting down, the label shows the remaining seconds. For example, resendIn = 42
        // gives "Resend in 42s".
        val resendLabel = if (resendIn > 0) {
            tr(
                "Повторная отправка через $resendIn с",
                "Resend in ${resendIn}s",
                "${resendIn} 秒后可重新发送",
            )
        } else {
            tr("Отправить код ещё раз", "Send code again", "重新发送验证码")
        }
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
                // The link stays enabled while a send is in flight, because resendIn is still 0
                // until it succeeds. This guard drops repeated taps so only one send coroutine
                // runs at a time.
                if (sending) return@clickable
                sending = true
                scope.launch {
                    try {
                        newPhone.sendPhoneChangeCode()
                        // The 60-second countdown restarts only after a successful send; on
                        // failure the dialog is closed instead.
                        resendIn = 60
                        // The expected code length is recomputed for the number on every resend.
                        // The old input is then cleared so leftover digits never count against a
                        // different length.
                        val lengthAfterResend = phoneChangeCodeLength(newPhone.isMobileRuPhone())
                        codeLength = lengthAfterResend
                        code = ""
                    } catch (_: Exception) {
                        // Any send failure shows the toast and then cancels the whole dialog, not
                        // just the resend.
                        showToast(msgCodeSendFailed)
                        onCancel()
                    } finally {
                        // This always runs, so a failed or cancelled send never leaves the resend
                        // guard stuck on.
                        sending = false
                    }
                }
            },
        )

        Spacer(Modifier.height(18.dp))
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Surface(
                onClick = { if (!busy) onCancel() },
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
            // running. Setting busy before launching drops taps made while the request is awaited.
            // The same rule dims the button below.
            Surface(
                onClick = {
                    val expectedLength = codeLength
                    if (code.length != expectedLength || busy) return@Surface
                    busy = true
                    scope.launch {
                        // On a wrong code the dialog stays open with the entered code kept, so the
                        // user can correct it.
                        val ok = newPhone.verifyPhoneChangeCode(code)
                        // busy is cleared before onConfirm, so the buttons are usable again if the
                        // caller keeps this dialog shown.
                        busy = false
                        if (ok) onConfirm(newPhone) else {
                            showToast(msgCodeInvalid)
                        }
                    }
                },
                shape = appChipShape,
                color = MaterialTheme.colorScheme.primary.let { c ->
                    if (code.length == codeLength && !busy) c else c.copy(alpha = 0.4f)
                },
                modifier = Modifier.weight(1f).height(48.dp),
            ) {
                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                    if (busy) {
                        CircularProgressIndicator(
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(18.dp),
                        )
                    } else {
                        Text(
                            text = tr("Подтвердить", "Confirm", "确认"),
                            color = MaterialTheme.colorScheme.onPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
