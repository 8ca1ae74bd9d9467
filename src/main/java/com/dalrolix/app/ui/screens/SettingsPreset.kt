/*
 * Shows a settings group that lists the ready-made presets and requires two dialogs before one is
 * applied. ReadyMadePresetGroup keeps a PresetSwitchFlow value. Tapping a row that is not the
 * current preset moves it from Idle to Explain. Continue moves it to Confirm with the same preset,
 * and Apply resets it to Idle and then calls onApplyPreset. Dismissing either dialog returns it to
 * Idle. Both dialogs share PresetDialogCard for their frame and PresetDialogButton for their two
 * equal-width buttons. The list sits in a fixed-height box whose nested scroll connection keeps
 * scrolling inside it.
 */
package com.dalrolix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.AppPreset
import com.dalrolix.app.data.model.text
import com.dalrolix.app.ui.theme.AccentCoral
import com.dalrolix.app.ui.theme.appCardShape
import com.dalrolix.app.ui.theme.appChipShape
import com.dalrolix.app.ui.theme.AppTitleFontFamily
import com.dalrolix.app.ui.theme.tr
import androidx.compose.runtime.Composable

/**
 * Renders one row per preset, and at most one dialog at a time, chosen by flowState. onApplyPreset
 * is reached only through the second dialog's Apply button, never straight from a row tap, so a
 * preset cannot be applied with fewer than two confirmations.
 */
@Composable
fun ReadyMadePresetGroup(
    currentLanguage: AppLanguage,
    currentPreset: AppPreset,
    onApplyPreset: (AppPreset) -> Unit
) {
    val haptic = LocalHapticFeedback.current
    // Keyed on currentLanguage because the order depends on the labels in that language, so
    // switching language re-sorts the list. Otherwise the sorted list is kept across
    // recompositions.
    val presets = remember(currentLanguage) { AppPreset.sortedByLabel(currentLanguage) }
    // Not keyed on anything, so an open dialog and its chosen preset stay in place when
    // currentLanguage changes.
    var flowState by remember { mutableStateOf<PresetSwitchFlow>(PresetSwitchFlow.Idle) }

    // Consumes leftover vertical scroll and fling so the outer screen does not move with the list.
    val presetListScrollLock = remember {
        // onPostScroll returns Offset(0f, available.y), which claims all remaining vertical delta
        // and none of the horizontal. For example, when the list is already at its end and 30px of
        // drag remain, it returns (0, 30), so ancestors receive nothing vertical.
        object : NestedScrollConnection {
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset = Offset(0f, available.y)

            /**
             * Does the same for fling velocity, so a fling that runs past the list's end does not
             * carry on into the enclosing screen.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
                Velocity(0f, available.y)
        }
    }

    SettingsExpandableGroup(
        title = currentLanguage.tr("Готовые пресеты", "Ready-made presets", "行业预设"),
        summary = currentLanguage.tr(
            "Сейчас используется: ${currentPreset.label.text(currentLanguage)}",
            "Now using: ${currentPreset.label.text(currentLanguage)}",
            "当前使用：${currentPreset.label.text(currentLanguage)}"
        )
    ) {
        // The fixed 320.dp height gives the LazyColumn a bounded viewport. The nestedScroll
        // modifier on this Box sits above the list, so it receives the list's leftover scroll
        // before any outer scrollable does.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(320.dp)
                .nestedScroll(presetListScrollLock),
            contentAlignment = Alignment.TopStart
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Keying by preset.name keeps each row's identity when a language change reorders
                // the list. With 5 presets, indices 0 to 3 get a divider and index 4, the last,
                // does not.
                itemsIndexed(
                    items = presets,
                    key = { _, preset -> preset.name }
                ) { index, preset ->
                    PresetChoiceRow(
                        title = preset.label.text(currentLanguage),
                        selected = currentPreset == preset,
                        showDivider = index < presets.size - 1,
                        onClick = {
                            if (currentPreset == preset) return@PresetChoiceRow
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            flowState = PresetSwitchFlow.Explain(preset)
                        }
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }

    // Matching on a captured val lets flow.preset be smart-cast, and the lambdas below close over
    // that same flow. The preset picked in Explain is therefore the one carried into Confirm. In
    // Confirm, the flow is reset to Idle before onApplyPreset runs, so the dialog is already
    // closed when the preset is applied.
    when (val flow = flowState) {
        // No dialog is composed while idle.
        PresetSwitchFlow.Idle -> Unit
        is PresetSwitchFlow.Explain -> PresetExplainDialog(
            currentLanguage = currentLanguage,
            onDismiss = { flowState = PresetSwitchFlow.Idle },
            onContinue = { flowState = PresetSwitchFlow.Confirm(flow.preset) }
        )

        is PresetSwitchFlow.Confirm -> PresetConfirmDialog(
            currentLanguage = currentLanguage,
            preset = flow.preset,
            onDismiss = { flowState = PresetSwitchFlow.Idle },
            onApply = {
                flowState = PresetSwitchFlow.Idle
                onApplyPreset(flow.preset)
            }
        )
    }
}

/**
 * First step of the switch: it only explains the consequences. Continue applies nothing and merely
 * hands control to the confirm step through onContinue.
 */
@Composable
private fun PresetExplainDialog(
    currentLanguage: AppLanguage,
    onDismiss: () -> Unit,
    onContinue: () -> Unit
) {
    PresetDialogCard(
        stepLabel = currentLanguage.tr("Шаг 1 из 2", "Step 1 of 2", "第 1 / 2 步"),
        title = currentLanguage.tr("Сменить пресет?", "Switch preset?", "切换预设？"),
        onDismiss = onDismiss
    ) {
        Text(
            currentLanguage.tr(
                "Этот набор заменит поля и свои пункты в создании заказа и клиента.",
                "This pack will replace the fields and custom items of the order and client forms.",
                "此预设将替换订单与客户表单的字段和自定义项。"
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
        Spacer(Modifier.height(10.dp))
        // The deletion warning is set apart in AccentCoral and medium weight, so it stands out
        // from the neutral description above it.
        Text(
            currentLanguage.tr(
                "Все заказы, клиенты, касса, файлы и статистика будут удалены.",
                "All orders, clients, cash, files and stats will be deleted.",
                "全部订单、客户、资金流水、文件和统计都会被删除。"
            ),
            color = AccentCoral,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 19.sp
        )
        Spacer(Modifier.height(20.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Cancel uses the same onDismiss as the dialog's dismiss request, so both paths return
            // the flow to Idle.
            PresetDialogButton(
                text = currentLanguage.tr("Отмена", "Cancel", "取消"),
                tone = PresetDialogButtonTone.Quiet,
                onClick = onDismiss
            )
            PresetDialogButton(
                text = currentLanguage.tr("Продолжить", "Continue", "继续"),
                tone = PresetDialogButtonTone.Primary,
                onClick = onContinue
            )
        }
    }
}

/**
 * Second and final step. Its Apply button is the only caller of the callback that leads to
 * onApplyPreset.
 */
@Composable
private fun PresetConfirmDialog(
    currentLanguage: AppLanguage,
    preset: AppPreset,
    onDismiss: () -> Unit,
    onApply: () -> Unit
) {
    // The label is resolved once in the current language and interpolated into all three language
    // variants of the message.
    val presetName = preset.label.text(currentLanguage)
    PresetDialogCard(
        stepLabel = currentLanguage.tr("Шаг 2 из 2", "Step 2 of 2", "第 2 / 2 步"),
        title = currentLanguage.tr("Последнее подтверждение", "Final confirmation", "最后确认"),
        onDismiss = onDismiss
    ) {
        Text(
            currentLanguage.tr(
                "Применить «$presetName» и стереть текущие данные? Это нельзя отменить.",
                "Apply “$presetName” and wipe current data? This cannot be undone.",
                "应用「$presetName」并清空当前数据？此操作无法撤销。"
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
        Spacer(Modifier.height(20.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            PresetDialogButton(
                text = currentLanguage.tr("Отмена", "Cancel", "取消"),
                tone = PresetDialogButtonTone.Quiet,
                onClick = onDismiss
            )
            PresetDialogButton(
                text = currentLanguage.tr("Применить", "Apply", "应用"),
                tone = PresetDialogButtonTone.Primary,
                onClick = onApply
            )
        }
    }
}

/**
 * Shared frame for both steps: a step label, then a title, then the caller's content in a padded
 * column. Because content is a ColumnScope lambda, callers stack their text and buttons vertically
 * beneath the title.
 */
@Composable
private fun PresetDialogCard(
    stepLabel: String,
    title: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // onDismissRequest is wired to the caller's onDismiss. With Dialog's default properties, a
    // back press or a tap outside the card triggers that callback, which resets the flow to Idle
    // just like Cancel does.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = appCardShape,
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    stepLabel,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    title,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = AppTitleFontFamily,
                    lineHeight = 26.sp
                )
                Spacer(Modifier.height(14.dp))
                content()
            }
        }
    }
}

/**
 * Three states of the preset switch. Explain and Confirm each carry the target preset, so the
 * dialogs need no separate selection variable.
 */
private sealed interface PresetSwitchFlow {
    object Idle : PresetSwitchFlow
    data class Explain(val preset: AppPreset) : PresetSwitchFlow
    data class Confirm(val preset: AppPreset) : PresetSwitchFlow
}

/**
 * Declared on RowScope so that weight(1f) is available. Two buttons in one Row split the width
 * equally after the 10.dp spacing. The tone selects a matching pair of container and content
 * colors.
 */
@Composable
private fun RowScope.PresetDialogButton(
    text: String,
    tone: PresetDialogButtonTone,
    onClick: () -> Unit
) {
    val containerColor = when (tone) {
        PresetDialogButtonTone.Primary -> MaterialTheme.colorScheme.primary
        PresetDialogButtonTone.Quiet -> MaterialTheme.colorScheme.surfaceVariant
    }
    val contentColor = when (tone) {
        PresetDialogButtonTone.Primary -> MaterialTheme.colorScheme.onPrimary
        PresetDialogButtonTone.Quiet -> MaterialTheme.colorScheme.onBackground
    }
    Surface(
        onClick = onClick,
        modifier = Modifier
            .weight(1f)
            .height(48.dp),
            shape = appChipShape,
        color = containerColor
    ) {
        // The label is centered in the 48.dp surface and limited to one line with an ellipsis, so
        // long translations do not change the button height.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text,
                color = contentColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Click indication is turned off, so a tap shows no ripple; feedback comes from the haptic call in
 * the caller's onClick instead. A selected row shows its title in semibold and adds a check badge
 * at the end.
 */
@Composable
private fun PresetChoiceRow(
    title: String,
    selected: Boolean,
    showDivider: Boolean,
    onClick: () -> Unit
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Remembered so the clickable receives the same interaction source on every recomposition
        // of this row.
        val interactionSource = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) lets the title take all the free width and pushes the badge to the row's
            // end. A long title is cut with an ellipsis rather than pushing the badge out.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The badge and its 10.dp gap are composed only for the selected row, so unselected
            // rows keep their title flush to the full width.
            if (selected) {
                Spacer(Modifier.width(10.dp))
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
                ) {
                    Text(
                        "✓",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        // Drawn below the clickable row and inset 16.dp to line up with the row's text padding.
        if (showDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.16f)
            )
        }
    }
}
