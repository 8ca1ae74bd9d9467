package com.dalrolix.app.data.model

import com.dalrolix.app.platform.newId

/** Позиция в заказе: работа или материал */
data class OrderItem(
    val id: String = newId(),
    val name: String,
    val itemType: ItemType = ItemType.MATERIAL,
    val costPrice: Long, // себестоимость в копейках
    val retailPrice: Long, // цена продажи в копейках
    val quantity: Int = 1,
) {
    /** Сумма выручки по позиции в копейках */
    val totalRevenue: Long = retailPrice * quantity

    /** Сумма себестоимости по позиции в копейках */
    val totalCost: Long = if (itemType == ItemType.MATERIAL) costPrice * quantity else 0L

    /** Чистая прибыль по позиции в копейках */
    val netProfit: Long = totalRevenue - totalCost
}
