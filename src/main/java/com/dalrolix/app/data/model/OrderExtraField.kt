package com.dalrolix.app.data.model

/** Произвольное поле-пара «название — значение» в заказе. */
data class OrderExtraField(
    val id: String,
    val name: String,
    val value: String,
)
