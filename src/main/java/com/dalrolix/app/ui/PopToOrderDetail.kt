package com.dalrolix.app.ui

import androidx.navigation.NavHostController

/** Снимает стек навигации до [OrderDetailRoute] включительно. */
fun NavHostController.popToOrderDetail() {
    // inclusive also removes the detail entry; saveState false discards its saved state.
    popBackStack<OrderDetailRoute>(inclusive = true, saveState = false)
}
