/*
 * Renders a full-screen cash-movement editor: a summary of totals, a history list grouped by
 * period, and an input panel for adding income or expense amounts. classifyExpenses first splits
 * the incoming list into four period buckets and computes income, expense and net totals.
 * buildExpenseSections then turns the non-empty buckets into titled sections, each with its own
 * signed total. Both results are memoised with remember, so they rebuild only when the list or the
 * language changes. Local state holds the typed amount, the income/expense mode and the record
 * awaiting delete confirmation, and changes leave the screen only through onAdd and onDelete.
 */
package com.dalrolix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.parseMoneyToKopecks
import com.dalrolix.app.data.util.Calendars
import com.dalrolix.app.platform.AppBackHandler
import com.dalrolix.app.platform.AppDateFormat
import com.dalrolix.app.ui.theme.AccentCoral
import com.dalrolix.app.ui.theme.AccentEmerald
import com.dalrolix.app.ui.theme.LocalAppLanguage
import com.dalrolix.app.ui.theme.appCardShape
import com.dalrolix.app.ui.theme.appChipShape
import com.dalrolix.app.ui.theme.appImePadding
import com.dalrolix.app.ui.theme.appScreenTitleHeight
import com.dalrolix.app.ui.theme.appScreenTopPadding
import com.dalrolix.app.ui.theme.appStatusBarsPadding
import com.dalrolix.app.ui.theme.AppTitleFontFamily
import com.dalrolix.app.ui.theme.filterMoneyInput
import com.dalrolix.app.ui.theme.formatMoney
import com.dalrolix.app.ui.theme.formatMoneyAmount
import com.dalrolix.app.ui.theme.tr

import kotlin.math.abs

/**
 * Экран движения средств: доходы, расходы, история и управление записями.
 *
 * Он закрывает операционный сценарий вокруг [com.dalrolix.app.data.model.Expense]:
 * владелец вводит сумму и тип, проверяет влияние на прибыль через summary-карточку,
 * а затем просматривает или удаляет записи в списке, сгруппированном по периодам.
 *
 * Компонент не пишет в репозиторий; любые действия пробрасываются в слой данных
 * через callbacks с денежными значениями в копейках.
 *
 * @param expenses все записи для отображения; группировка по периоду выполняется локально.
 * @param onDismiss возвращает вызывающий экран назад.
 * @param onAdd добавляет запись в копейках с пустым текстом и признаком дохода.
 * @param onDelete удаляет выбранную запись подтверждённым действием.
 */
@Composable
fun ExpensesScreen(
    expenses: List<Expense>,
    onDismiss: () -> Unit,
    onAdd: (amount: Long, note: String, isIncome: Boolean) -> Unit,
    onDelete: (Expense) -> Unit,
) {
    // Haptics, language and the focus manager are read from composition locals on each
    // recomposition and captured by submit and the click handlers below.
    val haptic = LocalHapticFeedback.current
    val language = LocalAppLanguage.current
    val focusManager = LocalFocusManager.current

    // Raw text of the amount field. It is always passed through filterMoneyInput on edit, and the
    // preset chips also write to it, so it is the single source of the entered amount.
    var amountStr by remember { mutableStateOf("") }
    var isIncome by remember { mutableStateOf(false) }      // false = расход, true = доход
    // Non-null while the delete confirmation dialog is open. The row's delete button only sets
    // this value; the actual onDelete call happens from the dialog's confirm button.
    var pendingDelete by remember { mutableStateOf<Expense?>(null) }

    // Empty or unparseable text becomes 0, so canSave is false for "", for text that does not
    // parse and for a zero amount. Both the save button and the keyboard Done action depend on it.
    val amount = amountStr.parseMoneyToKopecks() ?: 0L
    val canSave = amount > 0L

    // --- производные данные (пересчёт только при изменении списка) ------------
    // Границы периодов считаются один раз через [Calendars].
    val bounds = remember { expenseTimeBounds() }
    // Keyed on the list, so totals and buckets are recomputed only when a different list arrives,
    // not on every keystroke in the amount field. The period bounds above use remember without
    // keys, so they are taken once when the screen enters composition and kept for as long as it
    // stays there.
    val snapshot = remember(expenses) { classifyExpenses(expenses, bounds) }

    val incomeTotal = snapshot.incomeTotal
    val expenseTotal = snapshot.expenseTotal
    val netTotal = snapshot.netTotal
    val pageColor = MaterialTheme.colorScheme.background
    // Секции пересчитываются при смене снимка или языка.
    val grouped = remember(snapshot, language) { buildExpenseSections(snapshot, language) }
    // One accent follows the selected mode and colours the selected preset, the text cursor and
    // the save button, so switching the mode chip recolours all three at once.
    val accent = if (isIncome) AccentEmerald else AccentCoral

    // --- submit --------------------------------------------------------------
    fun submit() {
        // The button is disabled when canSave is false, but the keyboard Done action calls submit
        // directly. This check is what stops empty or zero amounts coming from that path.
        if (!canSave) return
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The note is always empty from this screen; ExpenseRow falls back to the type label for
        // such records.
        onAdd(amount, "", isIncome)
        // Clearing the text resets the parsed amount to zero and disables saving until a new value
        // is entered. isIncome is left unchanged, so several entries of the same type can be added
        // in a row.
        amountStr = ""
        focusManager.clearFocus()
    }

    // System back and the toolbar arrow both lead to onDismiss.
    AppBackHandler(onBack = onDismiss)

    // The screen is an opaque surface with the page background and a raised zIndex, so it covers
    // sibling content with a lower zIndex in the same parent.
    Surface(
        modifier = Modifier.fillMaxSize().zIndex(8f),
        color = pageColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        // Status-bar padding keeps the title clear of the status bar, and IME padding lifts the
        // bottom input panel above the keyboard when it opens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pageColor)
                .appStatusBarsPadding()
                .appImePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 1. Top bar — Назад + заголовок страницы
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = appScreenTopPadding)
                    .height(appScreenTitleHeight)
                    .padding(start = 4.dp, end = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                }
                Text(
                    text = tr("Движение средств", "Cash movement", "资金流动"),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = AppTitleFontFamily,
                    letterSpacing = (-0.4).sp,
                )
            }

            // 2. Summary — карточка с тремя столбцами метрик ----------------------
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 4.dp),
                shape = appCardShape,
                color = MaterialTheme.colorScheme.surface,
            ) {
                // Each of the three stats takes weight 1f, so they share the row width equally.
                // Long amounts are cut with an ellipsis inside ExpenseStat rather than pushing the
                // neighbouring columns.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ExpenseStat(
                        value = formatMoney(incomeTotal),
                        label = tr("доходы", "income", "收入"),
                        valueColor = if (incomeTotal > 0) AccentEmerald
                                     else MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier.weight(1f),
                    )
                    ExpenseStat(
                        value = formatMoney(expenseTotal),
                        label = tr("расходы", "expenses", "支出"),
                        valueColor = if (expenseTotal > 0) AccentCoral
                                     else MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier.weight(1f),
                    )
                    // Only the net column is signed. The income and expense totals are shown
                    // unsigned and are coloured only when above zero.
                    ExpenseStat(
                        value = signedMoney(netTotal),
                        label = tr("к прибыли", "to profit", "计入利润"),
                        valueColor = signedColor(netTotal, MaterialTheme.colorScheme.onBackground),
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            Spacer(Modifier.height(8.dp))

            // 3. Лента движения — секции по периодам, удаление кнопкой в строке ----
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(
                    start = 20.dp, top = 4.dp, end = 20.dp, bottom = 12.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The empty state checks the raw list. classifyExpenses puts every record into
                // exactly one bucket, so a non-empty list always yields at least one section.
                if (expenses.isEmpty()) {
                    item(key = "empty") {
                        Text(
                            text = tr(
                                "Движения средств пока нет.\nЗапиши доход или расход внизу.",
                                "No cash movements yet.\nAdd income or an expense below.",
                                "还没有资金流动。\n请在下方添加收入或支出。",
                            ),
                            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                } else {
                    // Секции по периодам: сегодня -> вчера -> месяц -> ранее.
                    grouped.forEach { section ->
                        item(key = "h-${section.title}") {
                            // Header row with the period title on the left; the weighted spacer
                            // pushes the section's signed total to the right edge.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 2.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = section.title,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Spacer(Modifier.weight(1f))
                                Text(
                                    text = signedMoney(section.total),
                                    color = signedColor(
                                        section.total,
                                        MaterialTheme.colorScheme.onSurfaceVariant,
                                    ),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                        // Item keys are the record ids, and LazyColumn requires every key to be
                        // unique. Ids must therefore not repeat across sections and must not equal
                        // a header key such as "h-" plus a title. Tapping delete only marks the
                        // record for the confirmation dialog.
                        items(section.items, key = { it.id }) { expense ->
                            ExpenseRow(
                                expense = expense,
                                timeLabel = expense.timeLabel(),
                                onDelete = { pendingDelete = expense },
                            )
                        }
                    }
                }
            }
            // The input panel sits below the weighted list, so it stays pinned to the bottom while
            // the history scrolls above it.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Both mode chips sit on one rounded surfaceVariant track; the selected chip
                    // paints its own colour over the track.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(appChipShape)
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(4.dp),
                    ) {
                        // The two chips act as a toggle: tapping the already selected chip does
                        // nothing, and only a real mode change gives haptic feedback and flips
                        // isIncome.
                        CashModeChip(
                            label = tr("Расход", "Expense", "支出"),
                            selected = !isIncome,
                            selectedColor = AccentCoral,
                            onClick = {
                                if (isIncome) {
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    isIncome = false
                                }
                            },
                            modifier = Modifier.weight(1f),
                        )
                        CashModeChip(
                            label = tr("Доход", "Income", "收入"),
                            selected = isIncome,
                            selectedColor = AccentEmerald,
                            onClick = {
                                if (!isIncome) {
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    isIncome = true
                                }
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Пресеты суммы: повторный тап по выбранному сбрасывает сумму.
                        listOf(100, 500, 1_000, 5_000).forEach { preset ->
                            val selected = amountStr == preset.toString()
                            // Selection compares the field text with preset.toString(). After
                            // tapping 500 the text is "500", so this chip becomes selected, and
                            // tapping it again sets the text to "". Typing the same digits by hand
                            // also selects the chip.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(appChipShape)
                                    .background(
                                        if (selected) {
                                            accent
                                        } else {
                                            MaterialTheme.colorScheme.surfaceVariant
                                        },
                                    )
                                    .clickable {
                                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        amountStr = if (selected) "" else preset.toString()
                                    }
                                    .padding(vertical = 8.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The label is formatted for display, while the value written to
                                // the field is the plain digit string, for example "1000" for the
                                // 1_000 preset.
                                Text(
                                    text = formatMoneyAmount(preset.toDouble()),
                                    color = if (selected) {
                                        Color.White
                                    } else {
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    },
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // нижняя строка: сумма и кнопка сохранения
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Surface(
                            modifier = Modifier.weight(1f).height(52.dp),
                            shape = appChipShape,
                            color = MaterialTheme.colorScheme.surfaceVariant,
                        ) {
                            Box(
                                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                // The placeholder and the text field share this Box, so the
                                // placeholder shows under an empty field and disappears as soon as
                                // any character is entered.
                                if (amountStr.isEmpty()) {
                                    Text(
                                        text = tr("Сумма", "Amount", "金额"),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 15.sp,
                                    )
                                }
                                // Every edit is filtered before it reaches state. With
                                // ImeAction.Done, pressing Done on the decimal keyboard runs the
                                // same submit as the save button.
                                BasicTextField(
                                    value = amountStr,
                                    onValueChange = { amountStr = it.filterMoneyInput() },
                                    modifier = Modifier.fillMaxWidth(),
                                    singleLine = true,
                                    textStyle = TextStyle(
                                        color = MaterialTheme.colorScheme.onBackground,
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.ExtraBold,
                                        fontFamily = AppTitleFontFamily,
                                    ),
                                    keyboardOptions = KeyboardOptions(
                                        keyboardType = KeyboardType.Decimal,
                                        imeAction = ImeAction.Done,
                                    ),
                                    keyboardActions = KeyboardActions(onDone = { submit() }),
                                    cursorBrush = SolidColor(accent),
                                )
                            }
                        }
                        // enabled mirrors canSave, so the button stays inactive until the parsed
                        // amount is above zero; its colour follows the current mode's accent.
                        Button(
                            onClick = { submit() },
                            modifier = Modifier.height(52.dp),
                            enabled = canSave,
                            shape = appChipShape,
                            colors = ButtonDefaults.buttonColors(containerColor = accent),
                        ) {
                            // "Subtract" is visible in expense mode and "Add" in income mode,
                            // switched by the alpha values below.
                            val addLabel = tr("Добавить", "Add", "添加")
                            val subtractLabel = tr("Вычесть", "Subtract", "扣除")
                            // Обе подписи лежат друг на друге, видна одна: размер кнопки
                            // не зависит от режима.
                            Box(contentAlignment = Alignment.Center) {
                                Text(
                                    text = subtractLabel,
                                    modifier = Modifier.alpha(if (isIncome) 0f else 1f),
                                    color = Color.White,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    text = addLabel,
                                    modifier = Modifier.alpha(if (isIncome) 1f else 0f),
                                    color = Color.White,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed only while a record is pending. Cancel, an outside tap and confirm
    // all reset pendingDelete to null, and confirm first passes the captured record to onDelete.
    pendingDelete?.let { expense ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onDelete(expense)
                        pendingDelete = null
                    },
                ) {
                    Text(tr("Удалить", "Delete", "删除"))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) {
                    Text(tr("Отмена", "Cancel", "取消"))
                }
            },
            title = {
                Text(
                    if (expense.isIncome) {
                        tr("Удалить доход?", "Delete income?", "删除这笔收入？")
                    } else {
                        tr("Удалить расход?", "Delete expense?", "删除这笔支出？")
                    },
                )
            },
            text = {
                Text(
                    if (expense.isIncome) {
                        // Removing income lowers profit and removing an expense raises it, so the
                        // message states the opposite effect of the record's type.
                        tr(
                            "Сумма ${formatMoney(expense.amount)} вычтется из прибыли",
                            "${formatMoney(expense.amount)} will be subtracted from profit",
                            "${formatMoney(expense.amount)} 会从利润中扣除",
                        )
                    } else {
                        tr(
                            "Сумма ${formatMoney(expense.amount)} вернётся в прибыль",
                            "${formatMoney(expense.amount)} will be added back to profit",
                            "${formatMoney(expense.amount)} 会加回利润",
                        )
                    },
                )
            },
        )
    }
}

/**
 * Одна метрика в summary-карточке: крупное значение над подписью.
 */
@Composable
private fun ExpenseStat(
    value: String,
    label: String,
    valueColor: Color,
    modifier: Modifier = Modifier,
) {
    // Children are centred horizontally, so each stat sits in the middle of its equal-width
    // column.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Kept to a single line with an ellipsis, because a third of the card width can be too
        // narrow for a large formatted amount.
        Text(
            text = value,
            color = valueColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = AppTitleFontFamily,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }
}

/**
 * Строка истории: заметка + время слева, сумма справа, кнопка удаления —
 * прямо в строке, без долгого тапа. Цвет суммы кодирует знак, а префикс ± — нет.
 */
@Composable
private fun ExpenseRow(
    expense: Expense,
    timeLabel: String,
    onDelete: () -> Unit,
) {
    // Income is coloured emerald and expenses coral; the amount text itself carries no sign.
    val accent = if (expense.isIncome) AccentEmerald else AccentCoral
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = appCardShape,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank note falls back to the record type as the title. Records added from this
                // screen always show this fallback, because submit passes an empty note.
                Text(
                    text = expense.note.ifBlank {
                        if (expense.isIncome) tr("Доход", "Income", "收入")
                        else tr("Расход", "Expense", "支出")
                    },
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Records from today and yesterday show a time and older ones a date, as chosen by
                // timeLabel.
                Text(
                    text = timeLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            // Сумма — цвет задаёт знак; префикса ± нет.
            Text(
                text = formatMoney(expense.amount),
                color = accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // Удаление — прямо в строке, а не скрытым long-press.
            IconButton(onClick = onDelete) {
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = tr("Удалить", "Delete", "删除"),
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}

/**
 * Takes the current time once and derives three lower bounds: start of today, start of yesterday
 * (today minus one day) and start of the current month. On the 1st and 2nd of a month,
 * yesterdayStart is not after monthStart, so the this-month bucket stays empty. Every record from
 * the month then already falls into today or yesterday.
 */
private fun expenseTimeBounds(): ExpenseTimeBounds {
    val now = Calendars.nowMillis()
    val todayStart = Calendars.startOfDay(now)
    return ExpenseTimeBounds(
        todayStart,
        Calendars.plusDays(todayStart, -1),
        Calendars.startOfMonth(now),
    )
}

/** Время записи за сегодня и вчера («14:05», как в секциях с showTime), для старых — дата («3 марта»). */
@Composable
private fun Expense.timeLabel(): String =
    if (createdAt >= expenseTimeBounds().yesterdayStart) AppDateFormat.time(createdAt)
    else AppDateFormat.format("d MMMM", createdAt, LocalAppLanguage.current)

/** Раскладывает записи по периодам и считает итоги за один проход. */
private fun classifyExpenses(expenses: List<Expense>, bounds: ExpenseTimeBounds): ExpenseSnapshot {
    // The four buckets are filled in input order, so each section keeps the order of the incoming
    // list; nothing is sorted here.
    val today = ArrayList<Expense>()
    val yesterday = ArrayList<Expense>()
    val thisMonth = ArrayList<Expense>()
    val earlier = ArrayList<Expense>()
    // Totals are kept as Long values in kopecks. The income and expense totals add unsigned
    // amounts, while the net adds signedAmount.
    var incomeTotal = 0L
    var expenseTotal = 0L
    var netTotal = 0L
    for (expense in expenses) {
        // Every record counts towards the net, whatever period it falls into.
        netTotal += expense.signedAmount
        if (expense.isIncome) {
            incomeTotal += expense.amount
        } else {
            expenseTotal += expense.amount
        }
        when {
            // The checks run from the newest bound to the oldest, and the first match wins, so
            // each record lands in exactly one bucket. Anything at or after the start of today
            // counts as today, including future timestamps. A record from yesterday evening fails
            // this check and passes the next one.
            expense.createdAt >= bounds.todayStart -> today.add(expense)
            expense.createdAt >= bounds.yesterdayStart -> yesterday.add(expense)
            // Records before yesterday but within the current month go here. Everything older,
            // including all previous months, falls to earlier.
            expense.createdAt >= bounds.monthStart -> thisMonth.add(expense)
            else -> earlier.add(expense)
        }
    }
    // The bucket lists are handed to the snapshot as they are, without copying; nothing writes to
    // them after this point.
    return ExpenseSnapshot(incomeTotal, expenseTotal, netTotal, today, yesterday, thisMonth, earlier)
}

/** Непустые периоды в порядке: сегодня, вчера, этот месяц, ранее. */
private fun buildExpenseSections(snapshot: ExpenseSnapshot, language: AppLanguage): List<ExpenseSection> {
    // There are at most four sections, one per bucket. Empty buckets are skipped, so no header
    // ever appears without rows.
    val sections = ArrayList<ExpenseSection>(4)
    if (snapshot.today.isNotEmpty()) {
        // The language is passed in explicitly, so titles follow the language key of the remember
        // in ExpensesScreen. The Boolean is true for the today and yesterday sections and false
        // for the other two.
        sections.add(ExpenseSection(tr("Сегодня", "Today", language, "今天"), true, snapshot.today))
    }
    if (snapshot.yesterday.isNotEmpty()) {
        sections.add(ExpenseSection(tr("Вчера", "Yesterday", language, "昨天"), true, snapshot.yesterday))
    }
    if (snapshot.thisMonth.isNotEmpty()) {
        sections.add(
            ExpenseSection(tr("В этом месяце", "This month", language, "本月"), false, snapshot.thisMonth),
        )
    }
    if (snapshot.earlier.isNotEmpty()) {
        sections.add(ExpenseSection(tr("Ранее", "Earlier", language, "更早"), false, snapshot.earlier))
    }
    return sections
}

/** Сумма со знаком: «+» для положительных, типографский минус для отрицательных. */
private fun signedMoney(value: Long): String {
    // Zero is formatted without a sign. Positive values get "+" and negative values get U+2212,
    // the typographic minus, in front of the absolute value. For example, −2500 gives the minus
    // sign followed by formatMoney(2500).
    val absText = formatMoney(abs(value))
    return when {
        value > 0L -> "+$absText"
        value < 0L -> "\u2212$absText"
        else -> formatMoney(0L)
    }
}

/**
 * Uses the same sign rule as signedMoney. The caller chooses the zero colour: onBackground for the
 * summary card and onSurfaceVariant for section headers.
 */
private fun signedColor(value: Long, zeroColor: Color): Color = when {
    value > 0L -> AccentEmerald
    value < 0L -> AccentCoral
    else -> zeroColor
}

/**
 * A selected mode chip is filled with the given colour and has white text; an unselected one is
 * transparent with muted text. The whole chip area is the click target.
 */
@Composable
private fun CashModeChip(
    label: String,
    selected: Boolean,
    selectedColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(appChipShape)
            .background(if (selected) selectedColor else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * One section of the history list. total is the sum of signedAmount over the section's items and
 * is computed once, when the section is built.
 */
private data class ExpenseSection(
    val title: String,
    val showTime: Boolean,
    val items: List<Expense>
) {
    /**
     * Items with signedAmount 1000 and −300 give a total of 700, which the header shows with a "+"
     * in emerald.
     */
    val total: Long = items.sumOf { it.signedAmount }
}

/**
 * Result of the single pass in classifyExpenses. As a data class it compares by value, and the
 * grouped sections are remembered on it together with the language.
 */
private data class ExpenseSnapshot(
    val incomeTotal: Long,
    val expenseTotal: Long,
    val netTotal: Long,
    val today: List<Expense>,
    val yesterday: List<Expense>,
    val thisMonth: List<Expense>,
    val earlier: List<Expense>
)

/**
 * Each bucket test in classifyExpenses is a >= comparison of createdAt against one of these
 * values. A record exactly at a bound therefore belongs to the newer period.
 */
private data class ExpenseTimeBounds(
    val todayStart: Long,
    val yesterdayStart: Long,
    val monthStart: Long
)
