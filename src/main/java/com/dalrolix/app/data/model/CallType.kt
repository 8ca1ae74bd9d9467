/*
 * Direction or outcome of a call: incoming, outgoing or missed.
 */
package com.dalrolix.app.data.model

enum class CallType {
    INCOMING,
    OUTGOING,
    MISSED
}
