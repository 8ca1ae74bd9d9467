package com.dalrolix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.ClientFormSettings
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderFormSettings
import com.dalrolix.app.platform.AppDialogNoDim
import com.dalrolix.app.ui.dialogs.CreateOrderDialog
import com.dalrolix.app.ui.navigation.ScreenTab
import com.dalrolix.app.ui.screens.ClientEditorScreen
import com.dalrolix.app.ui.theme.tr

// The create-order dialog content and the client editor dialog, with the helpers they read.
// Members used here but declared elsewhere in this file:
//   private fun readOrderFormSettings(state: MutableState<OrderFormSettings>): OrderFormSettings
//   private fun readClientFormSettings(state: MutableState<ClientFormSettings>): ClientFormSettings
//   private fun readOrders(state: State<List<Order>>): List<Order>
//   private fun readClients(state: State<List<Client>>): List<Client>
//   internal fun closeClientEditorForm(navController: NavHostController)
//   internal fun navigateToTab(controller: NavHostController, tab: ScreenTab, function: ...)
//   internal fun startOrderForClient(navController: NavHostController, onCreateOrderForClient: (Client) -> Unit, client: Client)
//   internal fun removeClientAndClose(viewModel: MainViewModel, client: Client, navController: NavHostController)
//   internal fun saveClientEdits(client: Client?, viewModel: MainViewModel, navController: NavHostController, name: String, phone: String, address: String, notes: String, extraFields: List<OrderExtraField>)

@Composable
internal fun createOrderDialogContent(
    args: CreateOrderRoute,
    navController: NavHostController,
    viewModel: MainViewModel,
    clientsState: State<List<Client>>,
    ordersState: State<List<Order>>,
    orderFormSettingsState: MutableState<OrderFormSettings>
) {
    AppDialogNoDim()
    // Order creation pops this route before switching to the orders tab. Popping a route
    // inclusively removes everything above it, so switching first would pop the new tab as well.
    CreateOrderDialog(
        prefilledPhone = args.phone,
        prefilledName = args.name,
        clients = readClients(clientsState),
        orders = readOrders(ordersState),
        formSettings = readOrderFormSettings(orderFormSettingsState),
        onDismiss = { navController.popBackStack(CreateOrderRoute::class, inclusive = true) },
        onCreateClient = { name, phone -> viewModel.addClient(name, phone) },
        onCreateOrder = {
                clientId, clientName, clientPhone, address, title, description,
                laborFee, items, warranty, scheduledDate, scheduledTime,
                extraFields, attachments, orderId ->
            viewModel.addOrder(
                clientId = clientId,
                clientName = clientName,
                clientPhone = clientPhone,
                address = address,
                title = title,
                description = description,
                laborFee = laborFee,
                items = items,
                warranty = warranty,
                scheduledDate = scheduledDate,
                scheduledTime = scheduledTime,
                extraFields = extraFields,
                attachments = attachments,
                orderId = orderId,
            )
            navController.popBackStack(CreateOrderRoute::class, inclusive = true)
            navigateToTab(navController, ScreenTab.ORDERS)
        }
    )
}

@Composable
internal fun clientEditorDialog(
    viewModel: MainViewModel,
    navController: NavHostController,
    clientFormSettingsState: MutableState<ClientFormSettings>,
    onCreateOrderForClient: (Client) -> Unit,
    backStackEntry: NavBackStackEntry,
) {
    // Collected as state so the lookup below runs again whenever the client list changes.
    val clients by viewModel.clients.collectAsState()
    val args = backStackEntry.toRoute<ClientEditorRoute>()
    // No match, whether from an unknown id or a client removed while the editor is open, makes
    // client null and puts the editor into new-client mode.
    val client = clients.find { it.id == args.clientId }
    // usePlatformDefaultWidth = false drops the platform dialog width, so the editor's content
    // decides its own width.
    Dialog(
        onDismissRequest = {
            navController.popBackStack(ClientEditorRoute::class, inclusive = true)
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        AppDialogNoDim()
        val isNew = client == null
        val title = when {
            // A saved client with a blank name still gets a generic title. Each tr call gives one
            // label in three languages.
            client != null -> client.name.ifBlank { tr("Клиент", "Client", "客户") }
            else -> tr("Новый клиент", "New client", "新客户")
        }
        // A found client's stored fields win over the route's initial values. Address, notes and
        // extra fields start empty for a new client.
        ClientEditorScreen(
            title = title,
            isNew = isNew,
            initialName = client?.name ?: args.initialName,
            initialPhone = client?.phone ?: args.initialPhone,
            initialAddress = client?.address ?: "",
            initialNotes = client?.notes ?: "",
            initialExtraFields = client?.extraFields ?: emptyList(),
            formSettings = readClientFormSettings(clientFormSettingsState),
            onClose = { closeClientEditorForm(navController) },
            onCreateOrder = if (client != null) {
                { startOrderForClient(navController, onCreateOrderForClient, client) }
            } else {
                // A client that does not exist yet gets no create-order callback, only a null.
                null
            },
            onDeleteClient = if (client != null) {
                { removeClientAndClose(viewModel, client, navController) }
            } else {
                // Deleting is likewise offered only when a stored client was found.
                null
            },
            onSave = { name, phone, address, notes, extraFields ->
                saveClientEdits(
                    client = client,
                    viewModel = viewModel,
                    navController = navController,
                    name = name,
                    phone = phone,
                    address = address,
                    notes = notes,
                    extraFields = extraFields,
                )
            },
        )
    }
}
