package com.dalrolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.ClientExtraField
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderFormSettings
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.platform.AppDialogNoDim
import com.dalrolix.app.ui.dialogs.OrderDetailDialog

private fun ordersForList(ordersState: State<List<Order>>): List<Order> {
    return ordersState.value
}

internal fun popOrderDetailOnDismiss(navController: NavHostController) {
    navController.popBackStack(route = OrderDetailRoute::class, inclusive = true)
}

internal fun popOrderDetailOnClose(navController: NavHostController) {
    navController.popBackStack(route = OrderDetailRoute::class, inclusive = true)
}

internal fun changeOrderStatus(
    viewModel: MainViewModel,
    order: Order,
    newStatus: OrderStatus
) {
    viewModel.updateOrderStatus(order.id, newStatus)
}

internal fun saveOrderUpdate(viewModel: MainViewModel, updatedOrder: Order) {
    viewModel.updateOrder(updatedOrder)
}

internal fun generateInvoice(
    viewModel: MainViewModel,
    currentLanguage: MutableState<AppLanguage>,
    order: Order
): String {
    // The language is read when the invoice is built, so a switch after the dialog opened still
    // applies.
    return viewModel.generateOrderInvoice(order, currentLanguage.value)
}

internal fun deleteOrderAndPop(
    viewModel: MainViewModel,
    order: Order,
    navController: NavHostController
) {
    viewModel.deleteOrder(order.id)
    // Pops right away instead of waiting for the detail screen to see the order missing from the
    // list.
    navController.popBackStack(route = OrderDetailRoute::class, inclusive = true)
}

private fun expensesOf(expensesState: State<List<Expense>>): List<Expense> {
    return expensesState.value
}

internal fun popClientEditor(navController: NavHostController) {
    navController.popBackStack(route = ClientEditorRoute::class, inclusive = true)
}

internal fun popClientEditorAndCreateOrder(
    navController: NavHostController,
    onCreateOrderForClient: (Client) -> Unit,
    client: Client
) {
    // Pop the editor before the callback runs; reversed, the inclusive pop would also remove any
    // screen the callback pushes on top of the editor.
    navController.popBackStack(route = ClientEditorRoute::class, inclusive = true)
    onCreateOrderForClient(client)
}

internal fun deleteClientAndPop(
    viewModel: MainViewModel,
    client: Client,
    navController: NavHostController
) {
    viewModel.deleteClient(client.id)
    navController.popBackStack(route = ClientEditorRoute::class, inclusive = true)
}

internal fun saveClient(
    editing: Client?,
    viewModel: MainViewModel,
    navController: NavHostController,
    name: String,
    phone: String,
    address: String,
    notes: String,
    extraFields: List<ClientExtraField>
) {
    // Null means a new client. An edit passes the phone from before the change, since the copy
    // overwrites it.
    if (editing != null) {
        viewModel.updateClient(
            editing.copy(
                fullName = name,
                phone = phone,
                address = address,
                notes = notes,
                extraFields = extraFields
            ),
            oldPhone = editing.phone
        )
    } else {
        viewModel.addClient(name, phone, address, notes, extraFields = extraFields)
    }
    navController.popBackStack(route = ClientEditorRoute::class, inclusive = true)
}

@Composable
internal fun orderDetailDestination(
    viewModel: MainViewModel,
    navController: NavHostController,
    currentLanguage: MutableState<AppLanguage>,
    orderFormSettings: MutableState<OrderFormSettings>,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val ordersState = viewModel.orders.collectAsState()
    val orderId = backStackEntry.toRoute<OrderDetailRoute>().orderId
    // Looked up by id from the live list on each recomposition, so edits show at once and a
    // deletion yields null.
    val order = ordersForList(ordersState).firstOrNull { it.id == orderId }
    if (order == null) {
        // The order is gone, so the detail screen closes itself.
        LaunchedEffect(orderId) {
            navController.popBackStack(route = OrderDetailRoute::class, inclusive = true)
        }
        // Return before the Dialog so nothing is drawn for an order that no longer exists.
        return
    }
    Dialog(
        onDismissRequest = { popOrderDetailOnDismiss(navController) },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        AppDialogNoDim()
        OrderDetailDialog(
            order,
            currentLanguage.value,
            orderFormSettings.value,
            ordersForList(ordersState),
            { popOrderDetailOnClose(navController) },
            { newStatus -> changeOrderStatus(viewModel, order, newStatus) },
            { updatedOrder -> saveOrderUpdate(viewModel, updatedOrder) },
            { invoiceOrder -> generateInvoice(viewModel, currentLanguage, invoiceOrder) },
            { deleteOrderAndPop(viewModel, order, navController) }
        )
    }
}

@Composable
internal fun expensesDestination(
    viewModel: MainViewModel,
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val expensesState = viewModel.expenses.collectAsState()
    Dialog(
        onDismissRequest = { popExpensesOnDismiss(navController) },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        ExpensesDialogContent(navController, viewModel, expensesState)
    }
}
