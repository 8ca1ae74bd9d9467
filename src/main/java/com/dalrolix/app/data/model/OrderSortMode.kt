package com.dalrolix.app.data.model

/** Способ сортировки списка заказов. */
enum class OrderSortMode {
    /** Сначала заказы в работе */
    STATUS_ACTIVE_FIRST,

    /** Сначала новые по статусу */
    STATUS_NEW_FIRST,

    /** Сначала завершённые */
    STATUS_DONE_FIRST,

    /** Сначала новые */
    NEWEST,

    /** Сначала старые */
    OLDEST,

    /** Ближайшие плановые визиты */
    VISIT_SOONEST,

    /** Без плановой даты — сначала */
    UNSCHEDULED_FIRST,

    /** Сумма: больше → меньше */
    AMOUNT_HIGH,

    /** Сумма: меньше → больше */
    AMOUNT_LOW,

    /** Прибыль: больше → меньше */
    PROFIT_HIGH,

    /** Прибыль: меньше → больше */
    PROFIT_LOW,

    /** Сначала неоплаченные */
    UNPAID_FIRST,
}
