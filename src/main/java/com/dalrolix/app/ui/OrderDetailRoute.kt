/*
 * Serializable navigation route type that carries a single order id.
 */
package com.dalrolix.app.ui

import kotlinx.serialization.Serializable

@Serializable
internal data class OrderDetailRoute(val orderId: String)
