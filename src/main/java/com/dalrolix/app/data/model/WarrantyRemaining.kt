/*
 * Result of warrantyRemaining: the expired or lastDay flag, or else the years, months and days
 * left, never negative.
 */
package com.dalrolix.app.data.model

data class WarrantyRemaining(
    val expired: Boolean = false,
    val lastDay: Boolean = false,
    val years: Int = 0,
    val months: Int = 0,
    val days: Int = 0,
)
