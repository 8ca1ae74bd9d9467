/*
 * Shared Compose building blocks for the screens: cards, dialogs, chips, headers, search and form
 * fields, a digit-code input, a blocking progress overlay and a debounce helper. Most colours are
 * read from MaterialTheme.colorScheme at composition, and shapes come from appCardShape and
 * appChipShape, so a theme switch restyles these components. Most components keep no state: the
 * caller passes the current value or selection and receives changes through callbacks. Neither
 * dialog closes itself; the caller stops composing it. The form row and the debounce helper keep
 * remembered objects across recompositions.
 */
package com.dalrolix.app.ui.theme

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dalrolix.app.data.model.AppLanguage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Suspends 80 ms, then asks the requester to scroll its attached node into view. AppFormFieldRow
 * launches this in its remembered scope. If the row leaves composition during the pause, the scope
 * is cancelled and bringIntoView is never reached.
 */
@OptIn(ExperimentalFoundationApi::class)
private suspend fun bringIntoViewAfterFocus(requester: BringIntoViewRequester) {
    // Короткая пауза перед прокруткой к элементу
    delay(80)
    requester.bringIntoView()
}

/** Surface card of the screens: full width, card shape, 16 dp inside. */
@Composable
fun AppCard(content: @Composable ColumnScope.() -> Unit) {
    // Only the Surface fills the width, and the 16 dp padding is on the inner Column, so the card
    // colour also fills the padded margin.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = appCardShape,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.padding(16.dp), content = content)
    }
}

/** Outlined text field colours in the theme's palette. */
@Composable
fun appFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = MaterialTheme.colorScheme.primary,
    unfocusedBorderColor = MaterialTheme.colorScheme.outline,
    focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
    focusedTextColor = MaterialTheme.colorScheme.onBackground,
    unfocusedTextColor = MaterialTheme.colorScheme.onBackground,
    cursorColor = MaterialTheme.colorScheme.primary,
    focusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
    unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
)

/** Two-button confirmation; the confirm button is drawn in the destructive accent. */
@Composable
fun AppConfirmDialog(
    title: String,
    text: String,
    confirmText: String,
    dismissText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // onDismissRequest reuses onDismiss, so a back press or a tap outside acts like the dismiss
    // button. Neither button hides the dialog, so the caller must stop showing it from its
    // callbacks.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = MaterialTheme.colorScheme.surface,
        shape = appCardShape,
        title = { Text(title, color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.Bold) },
        text = { Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(confirmText, color = AccentCoral, fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(dismissText, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        },
    )
}

/**
 * Toggle chip with no selection state of its own: onClick must flip selected in the caller.
 * Selection only swaps the container and content colours, which default to the primary colour and
 * white. The label has no explicit colour, so it takes the Surface's contentColor.
 */
@Composable
fun AppFilterChip(
    selected: Boolean,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selectedContainer: Color = MaterialTheme.colorScheme.primary,
    selectedContentColor: Color = Color.White,
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = appChipShape,
        color = if (selected) selectedContainer else MaterialTheme.colorScheme.surface,
        contentColor = if (selected) selectedContentColor else MaterialTheme.colorScheme.onSurfaceVariant,
    ) {
        // The padding sits inside the Surface, so it belongs to the tappable area. maxLines = 1
        // keeps a long label on a single line.
        Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp)) {
            Text(label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/** A tab's large title in the title font, with the tab's controls below it. */
@Composable
fun AppScreenHeader(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        // The title row has the fixed height appScreenTitleHeight whatever the font's metrics, so
        // content() starts at the same offset under every title.
        Box(Modifier.height(appScreenTitleHeight), contentAlignment = Alignment.CenterStart) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 28.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = AppTitleFontFamily,
            )
        }
        Spacer(Modifier.height(8.dp))
        content()
    }
}

/**
 * Single-line search box in appFieldColors. The clear icon appears only while the text is
 * non-empty. It clears by sending an empty string through onValueChange, so the caller's state
 * stays the only holder of the text.
 */
@Composable
fun AppSearchField(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(Icons.Filled.Search, null) },
        trailingIcon = {
            if (value.isNotEmpty()) {
                // clickable is on the bare Icon, so the clear target is only as large as the icon.
                Icon(Icons.Filled.Close, null, Modifier.clickable { onValueChange("") })
            }
        },
        singleLine = true,
        shape = appChipShape,
        colors = appFieldColors(),
    )
}

/** The row showing the current sort mode; a tap opens the picker. */
@Composable
fun AppSortBar(label: String, onClick: () -> Unit) {
    // The whole bar is one Surface with onClick, so a tap on the prefix, label or arrow calls
    // onClick. Showing the picker is left to the caller.
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = appChipShape, color = MaterialTheme.colorScheme.surface) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr("Сортировка: ", "Sort: ", "排序："),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
            // weight(1f) gives the label the remaining width and pushes the arrow to the end of
            // the row.
            Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Icon(Icons.Filled.KeyboardArrowDown, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Lists the sort options under their group titles; a tap hands the option's key to onSelect. */
@Composable
fun AppSortPickerDialog(
    groups: List<AppSortGroup>,
    selectedKey: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Choosing an option only calls onSelect, and the dialog goes away only when the caller stops
    // composing it, for example from onSelect or onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = appCardShape, color = MaterialTheme.colorScheme.surface) {
            // The column scrolls, so a long list of groups and options stays reachable inside the
            // dialog.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 16.dp)) {
                Text(
                    tr("Сортировка", "Sort", "排序"),
                    Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                groups.forEach { group ->
                    Text(
                        group.title,
                        Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // A row is marked by key equality with selectedKey. If no option matches,
                    // nothing is highlighted; if options in different groups share a key, each of
                    // them is.
                    group.options.forEach { option ->
                        val selected = option.key == selectedKey
                        // clickable comes before padding in the chain, so the whole padded row
                        // reacts to a tap, not just the text.
                        Row(
                            Modifier.fillMaxWidth().clickable { onSelect(option.key) }.padding(horizontal = 20.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                option.label,
                                Modifier.weight(1f),
                                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground,
                                fontSize = 15.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            )
                            if (selected) Icon(Icons.Filled.Check, null, tint = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Centres the message inside the Box that modifier sizes. Without a size from modifier, the Box
 * only wraps the text.
 */
@Composable
fun AppEmptyState(message: String, modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Text(
            message,
            Modifier.padding(horizontal = 24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/** A labelled input row of a form card; the focused row scrolls into view above the keyboard. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AppFormFieldRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
) {
    // Remembered, so the same requester stays attached across recompositions. It is attached to
    // the whole Row, so the label and padding scroll into view together with the field.
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // Multi-line rows align to the top, so the label stays level with the first line as the field
    // grows.
    Row(
        Modifier.fillMaxWidth().bringIntoViewRequester(requester).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
    ) {
        // The fixed 110 dp label width lines up the input columns of stacked rows.
        Text(label, Modifier.width(110.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp, maxLines = 1)
        // Each focus gain launches a new scroll, including when the same row is focused again;
        // losing focus launches nothing.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f).onFocusChanged { if (it.isFocused) scope.launch { bringIntoViewAfterFocus(requester) } },
            singleLine = singleLine,
            textStyle = TextStyle(color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            decorationBox = { inner ->
                Box {
                    // The placeholder is stacked under the inner field only while value is empty,
                    // at 60% of onSurfaceVariant's opacity.
                    if (value.isEmpty()) Text(placeholder, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f), fontSize = 15.sp)
                    inner()
                }
            },
        )
    }
}

/**
 * The 16 dp start inset matches the form rows' horizontal padding, so the line begins under the
 * labels, not at the card edge.
 */
@Composable
fun AppFormDivider() {
    HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = MaterialTheme.colorScheme.outline)
}

/** Round tinted icon button. */
@Composable
fun AppIconAction(icon: ImageVector, onClick: () -> Unit, contentDescription: String, tint: Color) {
    // One colour drives both layers: the container is the tint at 15% alpha and the icon is the
    // full tint, in a fixed 40 dp circle.
    Surface(onClick = onClick, shape = CircleShape, color = tint.copy(alpha = 0.15f), modifier = Modifier.size(40.dp)) {
        Box(contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription, tint = tint, modifier = Modifier.size(20.dp))
        }
    }
}

/** One box per code digit over a hidden text field; only digits are kept, at most length of them. */
@Composable
fun AppCodeInput(value: String, onValueChange: (String) -> Unit, length: Int, modifier: Modifier) {
    // Typed or pasted text is cleaned before it reaches the caller: non-digits are dropped, then
    // the rest is cut to length. With length 4, "12a3-45" becomes "1234". The value passed in is
    // shown as given.
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.filter { ch -> ch.isDigit() }.take(length)) },
        modifier = modifier,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        decorationBox = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Box i shows value[i], or nothing past the end. The active border marks i ==
                // value.length, the next empty box. For "12" with length 4, box 2 is outlined;
                // once 4 digits are in, no box is.
                repeat(length) { i ->
                    val active = i == value.length
                    Box(
                        Modifier.weight(1f).height(52.dp)
                            .background(MaterialTheme.colorScheme.surfaceVariant, appChipShape)
                            .border(1.dp, if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, appChipShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(value.getOrNull(i)?.toString() ?: "", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        },
    )
}

/** Dims the screen and blocks input while appearance settings are applied. */
@Composable
fun AppApplyOverlay(visible: Boolean, title: String, subtitle: String) {
    // With animations off, motionEnter and motionExit drop the fades, so the overlay appears and
    // disappears at once.
    AnimatedVisibility(visible = visible, enter = motionEnter(fadeIn()), exit = motionExit(fadeOut())) {
        // The scrim's clickable has an empty handler and no indication. It takes every tap, so
        // nothing beneath reacts, and it shows no ripple.
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
            contentAlignment = Alignment.Center,
        ) {
            Surface(shape = appCardShape, color = MaterialTheme.colorScheme.surface) {
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.height(16.dp))
                    Text(title, color = MaterialTheme.colorScheme.onBackground, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/** Follows value once it has stayed unchanged for delayMillis, so filtering waits for a pause in typing. */
@Composable
fun <T> rememberDebouncedValue(value: T, delayMillis: Long = 300): T {
    // Starts at the first value, so the first composition returns it without waiting.
    var debounced by remember { mutableStateOf(value) }
    // Keyed on value, so each change cancels the pending wait and starts a new one. With 300 ms,
    // "a" at 0 ms and "ab" at 100 ms give "ab" at 400 ms, and "a" is never emitted. A change of
    // delayMillis alone does not restart the wait.
    LaunchedEffect(value) {
        delay(delayMillis)
        debounced = value
    }
    return debounced
}

/** Text of the toast shown after a preset is applied. */
fun stringSystemPresetToast(name: String, lang: AppLanguage): String =
    lang.tr("Пресет «$name» применён", "Preset \u201c$name\u201d applied", "已应用预设「$name」")
