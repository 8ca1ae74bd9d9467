/*
 * Builds the settings tab as one vertically scrolling column: a profile link, appearance choices,
 * form and profile-layout toggles, and a subscription link. The screen holds no settings of its
 * own. Every choice goes upward through a callback, and the screen redraws from the new values
 * passed back in. The scroll state is wrapped in a SettingsScrollHost, which also stores the
 * coordinates of the visible viewport. LocalSettingsScrollHost hands that host to each
 * SettingsExpandableGroup, which uses it to scroll an opened group into view. Toggles are
 * described as SettingsToggleItem lists and segmented choices as SettingsSegmentOption lists, then
 * drawn by SettingsToggleList and SettingsSegmentedRow.
 */
package com.dalrolix.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.AppPreset
import com.dalrolix.app.data.model.AppTheme
import com.dalrolix.app.data.model.ClientFormSettings
import com.dalrolix.app.data.model.CustomFieldNameMaxLength
import com.dalrolix.app.data.model.CustomOrderField
import com.dalrolix.app.data.model.OrderFormSettings
import com.dalrolix.app.data.model.ProfileLayoutSettings
import com.dalrolix.app.data.model.UserProfile
import com.dalrolix.app.ui.profile.ProfileAvatar
import com.dalrolix.app.ui.theme.AppFormDivider
import com.dalrolix.app.ui.theme.AppFormFieldRow
import com.dalrolix.app.ui.theme.AppScreenHeader
import com.dalrolix.app.ui.theme.appBottomContentPadding
import com.dalrolix.app.ui.theme.appCardShape
import com.dalrolix.app.ui.theme.appChipShape
import com.dalrolix.app.ui.theme.appScreenTopPadding
import com.dalrolix.app.ui.theme.motionEnabled
import com.dalrolix.app.ui.theme.motionEnter
import com.dalrolix.app.ui.theme.motionExit
import com.dalrolix.app.ui.theme.motionSpec
import com.dalrolix.app.ui.theme.tr
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Equality includes the onClick lambda, which compares by instance, alongside label and selected.
 */
private data class SettingsSegmentOption(
    val label: String,
    val selected: Boolean,
    val onClick: () -> Unit
)

/**
 * Equality includes the onChange lambda, so items built with different lambda instances differ.
 */
private data class SettingsToggleItem(
    val title: String,
    val checked: Boolean,
    val onChange: (Boolean) -> Unit
)

/** The settings tab's scroll host, for the expandable groups below it. */
private val LocalSettingsScrollHost = staticCompositionLocalOf<SettingsScrollHost?> { null }

/**
 * Settings tab content. Each tap calls the matching callback with a new value or a copied settings
 * object; the caller must feed the result back for the switches and segments to move. reselectTick
 * is watched only for changes.
 */
@Composable
fun SettingsScreen(
    reselectTick: Int,
    currentTheme: AppTheme,
    currentLanguage: AppLanguage,
    animationsEnabled: Boolean,
    onThemeChange: (AppTheme) -> Unit,
    onLanguageChange: (AppLanguage) -> Unit,
    onAnimationsEnabledChange: (Boolean) -> Unit,
    onReloadAppearance: () -> Unit,
    userProfile: UserProfile,
    onOpenProfileEditor: () -> Unit,
    orderFormSettings: OrderFormSettings,
    onOrderFormSettingsChange: (OrderFormSettings) -> Unit,
    clientFormSettings: ClientFormSettings,
    onClientFormSettingsChange: (ClientFormSettings) -> Unit,
    profileLayoutSettings: ProfileLayoutSettings,
    onProfileLayoutSettingsChange: (ProfileLayoutSettings) -> Unit,
    currentPreset: AppPreset,
    onPresetChange: (AppPreset) -> Unit,
) {
    val lang = currentLanguage
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Keyed on scrollState, so the host is built once per scroll state and survives
    // recompositions. The groups and the onGloballyPositioned callback below all share this one
    // instance.
    val scrollHost = remember(scrollState) { SettingsScrollHost(scrollState) }

    // Reselecting the tab scrolls back to the top; the first composition (tick 0) stays put.
    LaunchedEffect(reselectTick) {
        // Because the effect is keyed on the tick, a new reselect cancels a scroll still running
        // and starts again from the current offset.
        if (reselectTick > 0) scrollState.animateScrollTo(0)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .onGloballyPositioned { scrollHost.viewport = it }
            .verticalScroll(scrollState)
            .padding(start = 20.dp, top = appScreenTopPadding, end = 20.dp, bottom = appBottomContentPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header's trailing content holds the profile card, so the card is placed by
        // AppScreenHeader rather than by this column's spacing.
        AppScreenHeader(lang.tr("Настройки", "Settings", "设置")) {
            SettingsCard {
                SettingsLinkRow(
                    title = userProfile.name.ifBlank { lang.tr("Профиль", "Profile", "个人资料") },
                    subtitle = lang.tr("Редактировать профиль", "Edit profile", "编辑个人资料"),
                    onClick = onOpenProfileEditor,
                    leading = { ProfileAvatar(avatarIndex = userProfile.avatarIndex, size = 44.dp) }
                )
            }
        }

        SettingsSectionTitle(lang.tr("Оформление", "Appearance", "外观"))
        SettingsCard {
            Column(Modifier.padding(16.dp)) {
                SettingsLabel(lang.tr("Тема", "Theme", "主题"))
                // One segment per AppTheme entry, in enum order. The when below is an exhaustive
                // expression, so adding a theme will not compile until it gets a label here.
                SettingsSegmentedRow(
                    AppTheme.entries.map { theme ->
                        SettingsSegmentOption(
                            label = when (theme) {
                                AppTheme.DARK -> lang.tr("Тёмная", "Dark", "深色")
                                AppTheme.LIGHT -> lang.tr("Светлая", "Light", "浅色")
                                AppTheme.EXCLUSIVE -> lang.tr("Эксклюзив", "Exclusive", "专属")
                            },
                            selected = theme == currentTheme,
                            onClick = {
                                if (theme != currentTheme) {
                                    // Only a real change does anything: a tap on the already
                                    // selected theme is ignored. A change reports the new theme
                                    // first and then calls onReloadAppearance.
                                    onThemeChange(theme)
                                    onReloadAppearance()
                                }
                            }
                        )
                    }
                )
                Spacer(Modifier.height(14.dp))
                SettingsLabel(lang.tr("Язык", "Language", "语言"))
                SettingsSegmentedRow(
                    AppLanguage.entries.map { language ->
                        SettingsSegmentOption(
                            label = when (language) {
                                // Each language is named in its own script, whatever the current
                                // language, so the names need no translation.
                                AppLanguage.RU -> "Русский"
                                AppLanguage.EN -> "English"
                                AppLanguage.ZH -> "中文"
                            },
                            selected = language == currentLanguage,
                            onClick = {
                                if (language != currentLanguage) {
                                    // As with the theme, a tap on the current language is ignored.
                                    // A change sets the language first and then reloads the
                                    // appearance.
                                    onLanguageChange(language)
                                    onReloadAppearance()
                                }
                            }
                        )
                    }
                )
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.16f))
            SettingsToggleList(
                listOf(
                    SettingsToggleItem(lang.tr("Анимации", "Animations", "动画"), animationsEnabled) {
                        // Unlike the segments there is no equality check here: the switch passes
                        // the new value, and the appearance is reloaded on every flip.
                        onAnimationsEnabledChange(it)
                        onReloadAppearance()
                    }
                )
            )
        }

        SettingsSectionTitle(lang.tr("Формы", "Forms", "表单"))
        // Only groups inside this provider receive the host. A SettingsExpandableGroup placed
        // outside it gets null and opens without scrolling.
        CompositionLocalProvider(LocalSettingsScrollHost provides scrollHost) {
            ReadyMadePresetGroup(
                currentLanguage = currentLanguage,
                currentPreset = currentPreset,
                onApplyPreset = onPresetChange
            )

            // The toggles' lambdas capture this snapshot. Each one copies it with a single field
            // changed, and the next composition rebuilds them from the new settings.
            val s = orderFormSettings
            val orderToggles = listOf(
                SettingsToggleItem(lang.tr("Клиент", "Client", "客户"), s.client) { onOrderFormSettingsChange(s.copy(client = it)) },
                SettingsToggleItem(lang.tr("Комментарий", "Comment", "备注"), s.comment) { onOrderFormSettingsChange(s.copy(comment = it)) },
                SettingsToggleItem(lang.tr("Адрес", "Address", "地址"), s.address) { onOrderFormSettingsChange(s.copy(address = it)) },
                SettingsToggleItem(lang.tr("Работа", "Labor", "工费"), s.labor) { onOrderFormSettingsChange(s.copy(labor = it)) },
                SettingsToggleItem(lang.tr("Материалы", "Materials", "材料"), s.materials) { onOrderFormSettingsChange(s.copy(materials = it)) },
                SettingsToggleItem(lang.tr("Напоминания", "Reminders", "提醒"), s.reminders) { onOrderFormSettingsChange(s.copy(reminders = it)) },
                SettingsToggleItem(lang.tr("Гарантия", "Warranty", "保修"), s.warranty) { onOrderFormSettingsChange(s.copy(warranty = it)) },
                SettingsToggleItem(lang.tr("Оборудование", "Equipment", "设备"), s.equipment) { onOrderFormSettingsChange(s.copy(equipment = it)) },
                SettingsToggleItem(lang.tr("Дата визита", "Visit date", "上门日期"), s.scheduledDate) { onOrderFormSettingsChange(s.copy(scheduledDate = it)) },
                SettingsToggleItem(lang.tr("Вложения", "Attachments", "附件"), s.attachments) { onOrderFormSettingsChange(s.copy(attachments = it)) },
            )
            SettingsExpandableGroup(
                title = lang.tr("Поля заказа", "Order fields", "订单字段"),
                summary = enabledSummary(lang, orderToggles.count { it.checked } + s.customFields.count { it.enabled }, orderToggles.size + s.customFields.size)
            ) {
                SettingsToggleList(orderToggles)
                // Changes to custom fields go through the same copy-and-report path, with only
                // customFields replaced.
                CustomFieldsEditor(lang, s.customFields) { onOrderFormSettingsChange(s.copy(customFields = it)) }
            }

            val c = clientFormSettings
            val clientToggles = listOf(
                SettingsToggleItem(lang.tr("Адрес", "Address", "地址"), c.address) { onClientFormSettingsChange(c.copy(address = it)) },
                SettingsToggleItem(lang.tr("Комментарий", "Comment", "备注"), c.notes) { onClientFormSettingsChange(c.copy(notes = it)) },
            )
            SettingsExpandableGroup(
                title = lang.tr("Поля клиента", "Client fields", "客户字段"),
                summary = enabledSummary(lang, clientToggles.count { it.checked } + c.customFields.count { it.enabled }, clientToggles.size + c.customFields.size)
            ) {
                SettingsToggleList(clientToggles)
                CustomFieldsEditor(lang, c.customFields) { onClientFormSettingsChange(c.copy(customFields = it)) }
            }

            val p = profileLayoutSettings
            val layoutToggles = listOf(
                SettingsToggleItem(lang.tr("Итоги за всё время", "Lifetime summary", "累计概览"), p.lifetimeSummary) { onProfileLayoutSettingsChange(p.copy(lifetimeSummary = it)) },
                SettingsToggleItem(lang.tr("Выбор периода", "Period filter", "时间筛选"), p.periodFilter) { onProfileLayoutSettingsChange(p.copy(periodFilter = it)) },
                SettingsToggleItem(lang.tr("Финансы", "Finance", "财务"), p.finance) { onProfileLayoutSettingsChange(p.copy(finance = it)) },
                SettingsToggleItem(lang.tr("Динамика прибыли", "Profit trend", "利润趋势"), p.trend) { onProfileLayoutSettingsChange(p.copy(trend = it)) },
                SettingsToggleItem(lang.tr("Активность и звонки", "Activity and calls", "活动与通话"), p.activity) { onProfileLayoutSettingsChange(p.copy(activity = it)) },
                SettingsToggleItem(lang.tr("Структура дохода", "Income mix", "收入构成"), p.incomeMix) { onProfileLayoutSettingsChange(p.copy(incomeMix = it)) },
                SettingsToggleItem(lang.tr("Клиенты", "Client insights", "客户分析"), p.clientInsights) { onProfileLayoutSettingsChange(p.copy(clientInsights = it)) },
                SettingsToggleItem(lang.tr("Движение денег", "Cash movement", "资金流水"), p.cashMovement) { onProfileLayoutSettingsChange(p.copy(cashMovement = it)) },
                SettingsToggleItem(lang.tr("Долги", "Debts", "欠款"), p.debts) { onProfileLayoutSettingsChange(p.copy(debts = it)) },
            )
            // This title sits inside the provider, so the profile group below still receives the
            // scroll host.
            SettingsSectionTitle(lang.tr("Профиль", "Profile", "个人资料"))
            SettingsExpandableGroup(
                title = lang.tr("Блоки профиля", "Profile blocks", "个人页模块"),
                summary = enabledSummary(lang, layoutToggles.count { it.checked }, layoutToggles.size)
            ) {
                SettingsToggleList(layoutToggles)
            }
        }

        SettingsSectionTitle(lang.tr("Подписка", "Subscription", "订阅"))
        SettingsCard {
            SettingsLinkRow(
                title = lang.tr("Подписка", "Subscription", "订阅"),
                subtitle = lang.tr("Оформить на сайте", "Subscribe on the website", "在网站上订阅"),
                onClick = { scope.launch { openSubscriptionSite() } }
            )
        }
    }
}

/**
 * A plain function, not a composable, that puts the two counts into the summary text for the
 * current language.
 */
private fun enabledSummary(lang: AppLanguage, enabled: Int, total: Int): String =
    lang.tr("Включено $enabled из $total", "$enabled of $total on", "已启用 $enabled / $total")

@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = appCardShape,
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(content = content)
    }
}

@Composable
private fun SettingsSectionTitle(text: String) {
    // Kotlin's uppercase() is locale-invariant, so Cyrillic titles are upper-cased the same on
    // every device. Chinese text, which has no case, passes through unchanged.
    Text(
        text.uppercase(),
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun SettingsLabel(text: String) {
    // The trailing 8 dp spacer is part of the label, so a control placed right after it needs no
    // spacing of its own.
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun SettingsLinkRow(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    leading: (@Composable () -> Unit)? = null
) {
    // clickable comes before padding, so the touch and ripple area covers the padded row, not just
    // its text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (leading != null) {
            leading()
            Spacer(Modifier.width(12.dp))
        }
        // The weighted column takes the leftover width, which keeps the arrow at the right edge. A
        // long title is cut to one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        Icon(Icons.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Options side by side in one track; the selected one is filled with the primary colour. */
@Composable
private fun SettingsSegmentedRow(options: List<SettingsSegmentOption>) {
    Surface(shape = appChipShape, color = MaterialTheme.colorScheme.surfaceVariant) {
        // Every segment gets weight(1f), so all segments are the same width whatever their labels.
        // A label that does not fit is cut to one line.
        Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            options.forEach { option ->
                Surface(
                    onClick = option.onClick,
                    modifier = Modifier.weight(1f),
                    shape = appChipShape,
                    color = if (option.selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Text(
                        option.label,
                        modifier = Modifier.padding(vertical = 9.dp),
                        color = if (option.selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onBackground,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/**
 * Items are drawn in list order, with a divider only between neighbours and none before the first.
 */
@Composable
private fun SettingsToggleList(items: List<SettingsToggleItem>) {
    items.forEachIndexed { index, item ->
        if (index > 0) AppFormDivider()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { item.onChange(!item.checked) }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(item.title, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp)
            Switch(checked = item.checked, onCheckedChange = item.onChange)
        }
    }
}

/** The form's own fields: each can be switched off or removed, and new ones added by name. */
@Composable
private fun CustomFieldsEditor(
    lang: AppLanguage,
    fields: List<CustomOrderField>,
    onChange: (List<CustomOrderField>) -> Unit
) {
    // The draft name lives only in this editor and reaches the settings only when Add is pressed.
    var newName by remember { mutableStateOf("") }
    fields.forEach { field ->
        AppFormDivider()
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(field.name, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp)
            Switch(
                checked = field.enabled,
                onCheckedChange = { on -> onChange(fields.map { if (it.id == field.id) it.copy(enabled = on) else it }) }
            )
            // Removal filters by id, which drops every field with that id and keeps the order of
            // the rest.
            IconButton(onClick = { onChange(fields.filter { it.id != field.id }) }) {
                Icon(Icons.Filled.Close, lang.tr("Удалить", "Remove", "删除"), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
    AppFormDivider()
    AppFormFieldRow(
        label = lang.tr("Своё поле", "Own field", "自定义字段"),
        value = newName,
        // Field names are kept to 20 characters, as the presets' are.
        onValueChange = { newName = it.take(CustomFieldNameMaxLength) },
        placeholder = lang.tr("Название", "Name", "名称")
    )
    TextButton(
        onClick = {
            onChange(fields + CustomOrderField(name = newName.trim()))
            newName = ""
        },
        enabled = newName.isNotBlank(),
        modifier = Modifier.padding(start = 8.dp, bottom = 4.dp)
    ) {
        Text(lang.tr("Добавить поле", "Add field", "添加字段"))
    }
}

/**
 * A card with a title and a one-line summary; a tap opens its content. An opened group near the
 * bottom scrolls up until its end shows, but never so far that its title leaves the screen.
 */
@Composable
internal fun SettingsExpandableGroup(
    title: String,
    summary: String,
    content: @Composable ColumnScope.() -> Unit
) {
    val host = LocalSettingsScrollHost.current
    // rememberSaveable keeps each group's open state when the screen is recreated. Each group
    // keeps its own flag.
    var expanded by rememberSaveable { mutableStateOf(false) }
    var groupCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    val animated = motionEnabled()
    // The arrow turns a half circle to point up while the group is open, and the motionSpec timing
    // drives the turn.
    val arrowRotation by animateFloatAsState(if (expanded) 180f else 0f, motionSpec(), label = "arrow")

    LaunchedEffect(expanded) {
        // The effect restarts on every toggle. Closing a group cancels a scroll still waiting, and
        // a screen without a host never scrolls.
        if (!expanded || host == null) return@LaunchedEffect
        // Waits for the expand animation, so the measured bounds are the opened ones.
        delay(if (animated) 320 else 16)
        val viewport = host.viewport ?: return@LaunchedEffect
        val group = groupCoordinates ?: return@LaunchedEffect
        // Either layout may have been detached during the delay. Measuring then would fail, so the
        // scroll is skipped.
        if (!viewport.isAttached || !group.isAttached) return@LaunchedEffect
        // These are the group's bounds in the viewport's coordinates. With clipBounds off, the
        // full opened height counts, even the part below the visible edge.
        val bounds = viewport.localBoundingBoxOf(group, clipBounds = false)
        val overflow = bounds.bottom - viewport.size.height
        // With a viewport 800 high, a group from 500 to 1000 overflows by 200 and scrolls 200. A
        // group from 100 to 1200 overflows by 400, but the scroll stops at 100 so its top meets
        // the viewport's top.
        if (overflow > 0f) host.scrollState.animateScrollBy(minOf(overflow, bounds.top))
    }

    Surface(
        modifier = Modifier.fillMaxWidth().onGloballyPositioned { groupCoordinates = it },
        shape = appCardShape,
        color = MaterialTheme.colorScheme.surface
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(title, color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(summary, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    null,
                    modifier = Modifier.rotate(arrowRotation),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The content is composed only while the group is open or animating. Its controls, and
            // the CustomFieldsEditor draft name, leave composition once the group is closed.
            AnimatedVisibility(
                visible = expanded,
                enter = motionEnter(expandVertically() + fadeIn()),
                exit = motionExit(shrinkVertically() + fadeOut())
            ) {
                Column {
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.16f))
                    content()
                }
            }
        }
    }
}
