/*
 * Sort orders for calls, either by time or with one call type first.
 */
package com.dalrolix.app.data.model

enum class CallSortMode {
    NEWEST,
    OLDEST,
    MISSED_FIRST,
    INCOMING_FIRST,
    OUTGOING_FIRST
}
