package com.dalrolix.app.data.model

import com.dalrolix.app.data.util.Calendars
import com.dalrolix.app.platform.newId

/**
 * Derived totals are computed from constructor values, so copy() recomputes them. Labor adds to
 * revenue but not to cost: laborFee 5000, item revenue 3000, item cost 2000 → totalRevenue 8000,
 * totalCost 2000, netProfit 6000. amountPaid is not used in these totals.
 */
data class Order(
    val id: String = newId(),
    val clientId: String? = null,     // привязка к сохранённому клиенту (необязательно)
    val clientName: String,
    val clientPhone: String,
    val address: String = "",
    val equipmentModel: String = "",  // модель оборудования на объекте
    val title: String,
    val description: String = "",
    val scheduledDate: String = "",   // дата, опционально
    val scheduledTime: String = "",   // время, опционально
    val status: OrderStatus = OrderStatus.NEW,
    val items: List<OrderItem> = emptyList(),
    val laborFee: Long = 0L,          // стоимость работ, в копейках
    /** Частота напоминания, дней. */
    val reminderFrequency: Int = 1,
    val warranty: String = "",        // гарантия на работы (свободный текст)
    val extraFields: List<OrderExtraField> = emptyList(), // пользовательские строки
    val attachments: List<OrderAttachment> = emptyList(), // вложения
    val amountPaid: Long = 0L,        // полученная оплата, копейки
    val createdAt: Long = Calendars.nowMillis(),
    val completedAt: Long = 0L,       // когда заказ отмечен выполненным (0 = не выполнен)
) {
    /** Номер телефона в очищенном виде. */
    val cleanPhone: String = clientPhone.toCleanPhone()

    /** Запланированный момент в миллисекундах. */
    val scheduledAtMillis: Long = parseScheduledAtMillis(scheduledDate, scheduledTime)

    /** Выручка: стоимость работ плюс выручка по позициям. */
    val totalRevenue: Long = laborFee + items.sumOf { it.totalRevenue }

    /** Себестоимость по позициям. */
    val totalCost: Long = items.sumOf { it.totalCost }

    /** Чистая прибыль = выручка − себестоимость. */
    val netProfit: Long = totalRevenue - totalCost
}
