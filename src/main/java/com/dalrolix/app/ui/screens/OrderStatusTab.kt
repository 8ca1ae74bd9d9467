/*
 * Lists the order status tabs: all, new, in progress, completed and unpaid.
 */
package com.dalrolix.app.ui.screens

internal enum class OrderStatusTab { ALL, NEW, IN_PROGRESS, COMPLETED, UNPAID }
