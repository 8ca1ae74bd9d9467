/*
 * Serializable order-creation arguments; phone and name both default to an empty string.
 */
package com.dalrolix.app.ui

import kotlinx.serialization.Serializable

@Serializable
data class CreateOrderRoute(val phone: String = "", val name: String = "")
