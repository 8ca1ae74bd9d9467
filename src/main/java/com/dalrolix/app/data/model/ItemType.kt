package com.dalrolix.app.data.model

/**
 * Тип позиции в заказе: материал или услуга.
 */
enum class ItemType { MATERIAL, SERVICE }
