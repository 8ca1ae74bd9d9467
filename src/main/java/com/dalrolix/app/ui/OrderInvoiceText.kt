/*
 * Builds a plain-text estimate and work completion certificate for one order by appending lines to
 * a string builder. Each label goes through tr with Russian, English and Chinese variants, and the
 * language defaults to Russian. The customer, phone, total and footer lines always appear. The
 * other sections appear only when their source value is non-blank, non-empty or positive. Every
 * amount is formatted with formatMoneyAmount and followed by the same ruble sign.
 */
package com.dalrolix.app.ui

import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.balanceDue
import com.dalrolix.app.data.model.effectivePaid
import com.dalrolix.app.data.model.hasOpenBalance
import com.dalrolix.app.ui.theme.formatMoneyAmount
import com.dalrolix.app.ui.theme.tr
import com.dalrolix.app.ui.theme.warrantyDisplay

/** Текст сметы и акта выполненных работ по заказу. */
internal fun orderInvoiceText(order: Order, language: AppLanguage = AppLanguage.RU): String {
    // The ruble sign is not localized, so English and Chinese output still show ruble amounts.
    val currencySymbol = "₽"
    // This is computed even when the warranty is blank, but it is printed only when order.warranty
    // is non-blank.
    val warrantyLabel = order.warrantyDisplay(language)

    // 256 is only the starting capacity, and the builder grows for longer orders.
    return buildString(256) {
        // === ЗАГОЛОВОК ===
        appendLine("📋 " + tr("СМЕТА И АКТ ВЫПОЛНЕННЫХ РАБОТ", "ESTIMATE AND WORK COMPLETION CERTIFICATE", language, "报价单与完工证明"))
        appendLine("═════════════════════════")

        // === ОСНОВНАЯ ИНФОРМАЦИЯ ===
        appendLine("🛠 " + tr("Услуга", "Service", language, "服务") + ": ${order.title}")
        if (order.description.isNotBlank()) {
            appendLine("📝 " + tr("Описание", "Description", language, "描述") + ": ${order.description}")
        }

        appendLine(
            "👤 " + tr("Заказчик", "Customer", language, "客户") + ": " + order.clientName.ifBlank {
                // A blank client name falls back to a localized placeholder, so the customer line
                // is never left empty.
                tr("Не указан клиент", "Client not specified", language, "未指定客户")
            },
        )
        // The phone is printed as stored, so a blank phone leaves the label with nothing after it.
        appendLine("📞 " + tr("Телефон", "Phone", language, "电话") + ": ${order.clientPhone}")

        if (order.address.isNotBlank()) {
            appendLine("📍 " + tr("Адрес", "Address", language, "地址") + ": ${order.address}")
        }

        if (order.equipmentModel.isNotBlank()) {
            appendLine("⚙ " + tr("Техника", "Equipment", language, "设备") + ": ${order.equipmentModel}")
        }

        if (order.scheduledDate.isNotBlank()) {
            // The time is shown only together with a date, and a time without a date is never
            // printed.
            val dateStr = if (order.scheduledTime.isNotBlank()) {
                "${order.scheduledDate} · ${order.scheduledTime}"
            } else {
                order.scheduledDate
            }
            appendLine("📅 " + tr("Дата", "Date", language, "日期") + ": $dateStr")
        }

        if (order.warranty.isNotBlank()) {
            // This prints the label from warrantyDisplay rather than the raw warranty field.
            appendLine("🛡 " + tr("Гарантия", "Warranty", language, "保修") + ": $warrantyLabel")
        }

        // === ДОПОЛНИТЕЛЬНЫЕ ПОЛЯ ===
        order.extraFields.filter { it.name.isNotBlank() && it.value.isNotBlank() }.forEach { field ->
            appendLine("• ${field.name}: ${field.value}")
        }

        // === РАЗДЕЛИТЕЛЬ ===
        appendLine("─────────────────────────")

        // === ПОЗИЦИИ ЗАКАЗА ===
        if (order.items.isNotEmpty()) {
            appendLine("📦 " + tr("Позиции", "Items", language, "项目") + ":")
            // Numbering adds one to the zero-based index, so the second item shows as "2.".
            order.items.forEachIndexed { index, item ->
                val itemPrice = formatMoneyAmount(item.totalRevenue)
                // The price is the item's totalRevenue, shown beside its quantity rather than as a
                // unit price.
                appendLine("  ${index + 1}. ${item.name} (x${item.quantity}) — $itemPrice $currencySymbol")
            }
            // This divider follows only the item list, so an order with no items does not get two
            // dividers in a row.
            appendLine("─────────────────────────")
        }

        // === РАБОТА МАСТЕРА ===
        if (order.laborFee > 0L) {
            // The labor section is skipped when the fee is zero or negative.
            val laborFormatted = formatMoneyAmount(order.laborFee)
            appendLine("🔧 " + tr("Работа мастера", "Labor", language, "工时费") + ": $laborFormatted $currencySymbol")
            appendLine("─────────────────────────")
        }

        // === ИТОГО ===
        val totalFormatted = formatMoneyAmount(order.totalRevenue)
        appendLine("💰 " + tr("ИТОГО К ОПЛАТЕ", "TOTAL DUE", language, "应付合计") + ": $totalFormatted $currencySymbol")

        // === ОПЛАЧЕНО / ОСТАТОК ===
        if (order.totalRevenue > 0L && order.effectivePaid() > 0L) {
            // Payment lines need both a positive total and a positive effective payment, so a
            // zero-total order never shows them.
            val paidFormatted = formatMoneyAmount(order.effectivePaid())
            appendLine("💳 " + tr("Оплачено", "Paid", language, "已付") + ": $paidFormatted $currencySymbol")
            // The balance line is nested inside the paid block, so an order with nothing paid
            // shows only the total.
            if (order.hasOpenBalance()) {
                val remainFormatted = formatMoneyAmount(order.balanceDue())
                appendLine("⏳ " + tr("Остаток", "Balance due", language, "待付") + ": $remainFormatted $currencySymbol")
            }
        }

        // === ФУТЕР ===
        appendLine("═════════════════════════")
        // The footer also uses appendLine, so the result always ends with a line break.
        appendLine("✨ " + tr("Спасибо за доверие!", "Thank you for your trust!", language, "感谢信任！"))
    }
}
