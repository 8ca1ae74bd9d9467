/*
 * Runs sign-in and first-time setup as one composable whose remembered `step` value picks the
 * screen drawn by the `when` below; every other input lives in its own remembered state beside it.
 * The Phone and Code steps launch server calls on the composition's coroutine scope, and `busy` is
 * raised around each call so the step button and back handling stay disabled until it answers.
 * Server error keys become localized text through `errorText`. The small private composables at
 * the end keep titles, hints, errors and buttons looking the same on every step.
 */
package com.dalrolix.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.AppPreset
import com.dalrolix.app.data.model.UserProfile
import com.dalrolix.app.data.model.text
import com.dalrolix.app.data.model.toNationalPhoneDigits
import com.dalrolix.app.data.network.ServerApi
import com.dalrolix.app.platform.AppBackHandler
import com.dalrolix.app.ui.profile.DefaultAvatars
import com.dalrolix.app.ui.theme.AppCodeInput
import com.dalrolix.app.ui.theme.AppTitleFontFamily
import com.dalrolix.app.ui.theme.tr
import kotlinx.coroutines.launch

/**
 * Onboarding: a phone number, the code the server sends to it, then the name, avatar and preset.
 * The code is checked with the server on the Code step, which stores the session; the rest is
 * sent to the account and handed to [onEnter] at the end. With [showBackground] the screen paints
 * its own background.
 */
@Composable
fun RegistrationScreen(
    currentLanguage: AppLanguage,
    onEnter: (RegistrationResult) -> Unit,
    showBackground: Boolean,
) {
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf(RegistrationStep.Welcome) }
    var phoneDigits by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Six is only the starting length. `requestCode` replaces it with the length the server
    // reports, and the code input and Confirm button follow that value.
    var codeLength by remember { mutableIntStateOf(6) }
    // Filled only from the verified account returned by `verifyCode`, not from `phoneDigits`. It
    // becomes the phone in the `UserProfile` handed to `onEnter`.
    var accountPhone by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var avatarIndex by remember { mutableIntStateOf(0) }
    var preset by remember { mutableStateOf(AppPreset.NONE) }
    // While true, the current step's button shows a spinner and is disabled, and back presses are
    // ignored.
    var busy by remember { mutableStateOf(false) }
    // Null hides `ErrorText`. Each request clears it before starting, so an old message never
    // outlives a new attempt.
    var error by remember { mutableStateOf<String?>(null) }

    // Back walks one step back; once the code is accepted there is no way back to it.
    AppBackHandler(enabled = step in listOf(RegistrationStep.Phone, RegistrationStep.Code, RegistrationStep.Avatar, RegistrationStep.Preset) && !busy) {
        error = null
        // Moves to the entry declared just before the current one in `RegistrationStep`, so that
        // declaration order must match the flow. Welcome and Name are not in the enabled list, so
        // back does nothing on them.
        step = RegistrationStep.entries[step.ordinal - 1]
    }

    // `busy` is raised before the coroutine starts, so the button is disabled from the next frame
    // on and cannot start a second request. It is lowered after either outcome.
    fun requestCode() {
        busy = true
        error = null
        scope.launch {
            when (val r = ServerApi.requestCode(phoneDigits)) {
                is ServerApi.ApiResult.Ok -> {
                    codeLength = r.value.codeLengthInt
                    // Without SMS the server hands the code back; it is filled in for the user.
                    code = r.value.devCode.orEmpty()
                    // The step changes only on success. On failure the user stays on Phone with
                    // the error shown.
                    step = RegistrationStep.Code
                }
                is ServerApi.ApiResult.Fail -> error = errorText(currentLanguage, r.error)
            }
            busy = false
        }
    }

    fun verifyCode() {
        busy = true
        error = null
        scope.launch {
            // The name, avatar and preset chosen so far are sent with the code. On the first pass
            // these are still the defaults, because those steps come after verification.
            when (val r = ServerApi.verifyCode(phoneDigits, code, name, avatarIndex, preset.name)) {
                is ServerApi.ApiResult.Ok -> {
                    // An existing account brings its name, avatar and preset along.
                    val user = r.value.user
                    accountPhone = user.phone
                    name = user.name
                    // Clamps the server's index into the avatars that actually exist. For example,
                    // with 8 avatars an index of 12 becomes 7, and -1 becomes 0.
                    avatarIndex = user.avatarIndex.coerceIn(0, DefaultAvatars.count - 1)
                    // A preset name the app does not know falls back to `NONE` instead of failing.
                    preset = AppPreset.entries.firstOrNull { it.name == user.preset } ?: AppPreset.NONE
                    step = RegistrationStep.Name
                }
                is ServerApi.ApiResult.Fail -> error = errorText(currentLanguage, r.error)
            }
            busy = false
        }
    }

    // The account gets the name, avatar and preset chosen after the code, then the app opens.
    fun enter() {
        // `busy` is not cleared in this function, so the Enter button keeps its spinner while
        // `onEnter` takes over.
        busy = true
        scope.launch {
            // The profile update is awaited, but its result is not inspected. `onEnter` runs next
            // either way.
            ServerApi.updateProfile(name.trim(), avatarIndex, preset.name)
            // The trimmed name is used here too, so the local profile matches what was sent to the
            // server.
            onEnter(RegistrationResult(UserProfile(name = name.trim(), avatarIndex = avatarIndex, phone = accountPhone), preset))
        }
    }

    // With `showBackground` false no background is drawn, so whatever lies behind this screen
    // shows through.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(if (showBackground) Modifier.background(MaterialTheme.colorScheme.background) else Modifier)
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        when (step) {
            RegistrationStep.Welcome -> {
                StepTitle("Delovi")
                StepHint(currentLanguage.tr("Заказы, клиенты и касса мастера в одном месте", "Orders, clients and cash for your business in one place", "订单、客户和资金集中管理"))
                // The weighted spacer takes the remaining height and pushes the step button to the
                // bottom. The other steps use the same pattern.
                Spacer(Modifier.weight(1f))
                StepButton(currentLanguage.tr("Начать", "Start", "开始"), enabled = true) { step = RegistrationStep.Phone }
            }

            RegistrationStep.Phone -> {
                StepTitle(currentLanguage.tr("Ваш телефон", "Your phone", "您的手机号"))
                StepHint(currentLanguage.tr("Пришлём код для входа", "We will send you a sign-in code", "我们将发送登录验证码"))
                OutlinedTextField(
                    value = phoneDigits,
                    onValueChange = { phoneDigits = it.toNationalPhoneDigits() },
                    modifier = Modifier.fillMaxWidth(),
                    prefix = { Text("+7 ") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    label = { Text(currentLanguage.tr("Телефон", "Phone", "电话")) },
                )
                ErrorText(error)
                Spacer(Modifier.weight(1f))
                // Enabled only at exactly 10 national digits, the length the `+7` prefix expects.
                StepButton(currentLanguage.tr("Получить код", "Get code", "获取验证码"), enabled = phoneDigits.length == 10, busy = busy) { requestCode() }
            }

            RegistrationStep.Code -> {
                StepTitle(currentLanguage.tr("Код из СМС", "Code from SMS", "短信验证码"))
                StepHint(currentLanguage.tr("Отправили на +7 $phoneDigits", "Sent to +7 $phoneDigits", "已发送至 +7 $phoneDigits"))
                // Any edit clears the error, so a "wrong code" message disappears as soon as the
                // user retypes.
                AppCodeInput(
                    value = code,
                    onValueChange = { code = it; error = null },
                    length = codeLength,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
                ErrorText(error)
                Spacer(Modifier.weight(1f))
                // A code returned by the server already has the full length, so Confirm is enabled
                // as soon as this step appears.
                StepButton(currentLanguage.tr("Подтвердить", "Confirm", "确认"), enabled = code.length == codeLength, busy = busy) { verifyCode() }
            }

            RegistrationStep.Name -> {
                StepTitle(currentLanguage.tr("Как вас зовут?", "What is your name?", "您怎么称呼？"))
                // Input is cut to 40 characters as it is typed, so longer pastes are truncated
                // rather than rejected.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(currentLanguage.tr("Имя", "Name", "姓名")) },
                )
                Spacer(Modifier.weight(1f))
                // A blank or spaces-only name keeps Next disabled. Surrounding spaces are removed
                // later by `enter`.
                StepButton(currentLanguage.tr("Далее", "Next", "下一步"), enabled = name.isNotBlank()) { step = RegistrationStep.Avatar }
            }

            RegistrationStep.Avatar -> {
                // Avatar indices are split into rows of four. For example, 10 avatars give rows of
                // 4, 4 and 2, each spaced evenly.
                StepTitle(currentLanguage.tr("Выберите аватар", "Choose an avatar", "选择头像"))
                (0 until DefaultAvatars.count).chunked(4).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        // Unselected avatars get a transparent border of the same width, so
                        // selecting one changes only its colour, not its size.
                        row.forEach { index ->
                            Image(
                                painter = DefaultAvatars.painter(index),
                                contentDescription = "avatar ${index + 1}",
                                modifier = Modifier
                                    .size(64.dp)
                                    .clip(CircleShape)
                                    .border(3.dp, if (index == avatarIndex) MaterialTheme.colorScheme.primary else Color.Transparent, CircleShape)
                                    .clickable { avatarIndex = index },
                            )
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                StepButton(currentLanguage.tr("Далее", "Next", "下一步"), enabled = true) { step = RegistrationStep.Preset }
            }

            RegistrationStep.Preset -> {
                StepTitle(currentLanguage.tr("Чем вы занимаетесь?", "What is your business?", "您从事什么行业？"))
                StepHint(currentLanguage.tr("Пресет настроит поля заказов и клиентов", "A preset sets up the order and client fields", "预设将配置订单和客户字段"))
                // The weighted list fills the space between the hint and the button, so a long
                // preset list scrolls while Enter stays visible.
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(AppPreset.sortedByLabel(currentLanguage)) { item ->
                        val selected = item == preset
                        // The chosen preset gets a tinted background and semibold text. Tapping a
                        // row only selects it, and nothing is sent until Enter.
                        Text(
                            text = item.label.text(currentLanguage),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surface)
                                .clickable { preset = item }
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
                StepButton(currentLanguage.tr("Войти", "Enter", "进入"), enabled = true, busy = busy) { enter() }
            }
        }
    }
}

/**
 * Known server error keys map to fixed messages. Any other key is shown as-is after "Error:", so
 * new server codes still reach the user.
 */
private fun errorText(language: AppLanguage, error: String): String = when (error) {
    "invalid_code" -> language.tr("Неверный код", "Wrong code", "验证码错误")
    "code_expired" -> language.tr("Код устарел, запросите новый", "The code has expired, request a new one", "验证码已过期，请重新获取")
    "network" -> language.tr("Нет связи с сервером", "No connection to the server", "无法连接服务器")
    else -> language.tr("Ошибка: $error", "Error: $error", "错误：$error")
}

@Composable
private fun StepTitle(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onBackground, fontSize = 28.sp, fontFamily = AppTitleFontFamily, fontWeight = FontWeight.ExtraBold)
}

@Composable
private fun StepHint(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
}

@Composable
private fun ErrorText(error: String?) {
    // Nothing is drawn for null, so the layout below shifts up when there is no error.
    if (error != null) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
}

@Composable
private fun StepButton(text: String, enabled: Boolean, busy: Boolean = false, onClick: () -> Unit) {
    // `busy` overrides `enabled`, so a step's button cannot be pressed while its request is
    // running.
    Button(onClick = onClick, enabled = enabled && !busy, modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(16.dp)) {
        // The spinner replaces the label while busy, and the button keeps its fixed 52 dp height.
        if (busy) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp) else Text(text, fontSize = 16.sp)
    }
}
