package com.dalrolix.app.data.model

/**
 * Статусы заказа с отображаемым названием.
 */
enum class OrderStatus(val title: String) {
    /**
     * Each title is the label shown to the user.
     */
    NEW("Новый"),
    IN_PROGRESS("В работе"),
    COMPLETED("Завершен");
}
