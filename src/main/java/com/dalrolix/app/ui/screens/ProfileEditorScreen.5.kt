package com.dalrolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dalrolix.app.ui.theme.tr
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Asks for the code sent to the new phone number before the number is saved.
@Composable
private fun PhoneChangeConfirmDialog(
    newPhoneDigits: String,
    onCancel: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var codeLength by remember { mutableIntStateOf(6) }
    var busy by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var resendIn by remember { mutableIntStateOf(30) }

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

    fun requestCode() {
        scope.launch {
            sending = true
            val r: RequestCodeResponse? = ApiClient.request(
                path = "auth/phone/request-code",
                method = "POST",
                body = RequestCodeRequest(newPhoneDigits),
            )
            sending = false
            if (r?.debugCode != null) code = r.debugCode
            val send = r?.send
            if (send?.channel == "debug" || send?.sent == false) {
                showToast(send?.reason?.takeIf { it.isNotEmpty() } ?: msgCodeSendFailed)
                onCancel()
                return@launch
            }
            if (send?.channel != "manual") {
                codeLength = r?.codeLength ?: 6
            }
            resendIn = 30
        }
    }

    LaunchedEffect(Unit) { requestCode() }

    // Counts the resend timer down once per second.
    LaunchedEffect(resendIn) {
        if (resendIn <= 0) return@LaunchedEffect
        delay(1000)
        resendIn -= 1
    }

    Dialog(onDismissRequest = { }, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(tr("Подтвердите телефон", "Confirm the phone number", "确认手机号"), fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge)
            Text(
                tr(
                    "Мы отправили код на $newPhoneDigits. Введите его, чтобы сохранить новый номер.",
                    "We sent a code to $newPhoneDigits. Enter it to save the new number.",
                    "我们已将验证码发送到 $newPhoneDigits，请输入验证码以保存新手机号。",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            OutlinedTextField(
                value = code,
                onValueChange = { code = it.filter(Char::isDigit).take(codeLength) },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                singleLine = true,
                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.Number),
                label = { Text(tr("Код", "Code", "验证码")) },
            )

            if (resendIn > 0) {
                Text(
                    tr(
                        "Запросить код ещё раз через ${resendIn}с",
                        "Request a new code in ${resendIn}s",
                        "${resendIn} 秒后可重新获取验证码",
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(
                    tr("Запросить код ещё раз", "Request a new code", "重新获取验证码"),
                    color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(enabled = !sending) { requestCode() },
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.End,
            ) {
                TextButton(onClick = onCancel) {
                    Text(tr("Отмена", "Cancel", "取消"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                TextButton(
                    enabled = code.length == codeLength && !busy,
                    onClick = {
                        scope.launch {
                            busy = true
                            val verify: Map<String, Boolean>? = ApiClient.request(
                                path = "auth/phone/verify",
                                method = "POST",
                                body = VerifyCodeRequest(newPhoneDigits, code),
                            )
                            if (verify?.get("valid") == false) {
                                busy = false
                                showToast(msgCodeInvalid)
                                return@launch
                            }
                            onConfirm(code)
                        }
                    },
                ) {
                    Text(
                        tr("Сохранить", "Save", "保存"), fontWeight = FontWeight.SemiBold,
                        color = if (code.length == codeLength && !busy) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
