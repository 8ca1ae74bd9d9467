/*
 * Backs the app's main screen with handlers, navigation actions and dialog destinations that all
 * work on Compose state holders and a MainViewModel handed in by the caller. Handlers write the
 * holders directly or through the small setters at the end, and some of them also persist the new
 * value through AppPreferences. Navigation actions open a route only when the NavigationGate's
 * tryOpen returns true. Dialog destinations read their route arguments and view model flows, then
 * pop their own route on dismiss, save or delete, and they usually do the view model work before
 * the pop.
 */
package com.dalrolix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.AppPreset
import com.dalrolix.app.data.model.AppTheme
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.ClientFormSettings
import com.dalrolix.app.data.model.OrderFormSettings
import com.dalrolix.app.data.model.ProfileLayoutSettings
import com.dalrolix.app.data.model.UserProfile
import com.dalrolix.app.ui.navigation.ScreenTab
import com.dalrolix.app.ui.screens.ClientEditorTarget
import com.dalrolix.app.ui.screens.checkAndNotifyAllAchievements
import com.dalrolix.app.ui.theme.MyProfileTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.platform.AppDialogNoDim
import com.dalrolix.app.ui.dialogs.CreateOrderDialog
import com.dalrolix.app.ui.screens.ClientEditorScreen
import com.dalrolix.app.ui.theme.tr
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.LaunchedEffect
import com.dalrolix.app.data.model.OrderExtraField
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.ui.dialogs.OrderDetailDialog
import com.dalrolix.app.data.network.ServerApi
import com.dalrolix.app.ui.screens.ExpensesScreen
import com.dalrolix.app.ui.screens.ProfileEditorScreen

/**
 * The extras are never read, so every call returns a fresh MainViewModel built with no arguments.
 */
internal fun createMainViewModel(extras: CreationExtras): MainViewModel = MainViewModel()

// Closes the topmost overlay: the verified toast first, then the preset toast, then the create chooser.
internal fun dismissOverlays(
    showVerifiedToast: MutableState<Boolean>,
    showPresetToast: MutableState<Boolean>,
    showCreateChooser: MutableState<Boolean>,
) {
    // Each call clears only one flag. With both toasts and the chooser showing, the first call
    // hides the verified toast, the second hides the preset toast, and only the third closes the
    // chooser.
    when {
        showVerifiedToast.value -> showVerifiedToast.value = false
        showPresetToast.value -> showPresetToast.value = false
        else -> showCreateChooser.value = false
    }
}

/**
 * The sync runs only when permission was granted, but the achievement check runs in both cases. It
 * reads the current sizes of the view model's orders and clients lists after the sync call has
 * returned.
 */
internal fun onDevicePermissionResult(viewModel: MainViewModel, granted: Boolean) {
    if (granted) viewModel.syncWithDevice()
    checkAndNotifyAllAchievements(viewModel.orders.value.size, viewModel.clients.value.size)
}

/**
 * If tryOpen returns false, the request is dropped and nothing is queued. Phone and name become
 * the CreateOrderRoute arguments that createOrderDialogContent uses to prefill the dialog.
 */
internal fun onCreateOrderRequest(
    navGate: NavigationGate,
    navController: NavController,
    phone: String,
    name: String,
) {
    if (navGate.tryOpen()) {
        navController.navigate(CreateOrderRoute(phone, name))
    }
}

/**
 * Passes the phone first and the name second, matching the argument order that
 * onCreateOrderRequest and CreateOrderRoute use.
 */
internal fun onClientSelected(openCreateOrder: (String, String) -> Unit, client: Client) {
    openCreateOrder(client.phone, client.name)
}

/**
 * Only the order id travels in the route, and orderDetailDestination looks the order up again from
 * the live orders list.
 */
internal fun onOrderSelected(navGate: NavigationGate, navController: NavController, orderId: String) {
    if (navGate.tryOpen()) navController.navigate(OrderDetailRoute(orderId))
}

/**
 * A target with no client sends an empty id. clientEditorDialog then finds no client with that id,
 * unless one really has an empty id, and shows a new-client form prefilled from initialName and
 * initialPhone.
 */
internal fun onClientEditorOpen(
    navGate: NavigationGate,
    navController: NavController,
    target: ClientEditorTarget,
) {
    if (navGate.tryOpen()) {
        navController.navigate(
            ClientEditorRoute(
                target.client?.id.orEmpty(),
                target.initialName,
                target.initialPhone,
            ),
        )
    }
}

/**
 * The holder is written before the value is saved, so composables reading it recompose with the
 * new settings whatever the save does. The client form handler below follows the same order.
 */
internal fun onOrderFormSettingsChanged(
    orderFormSettings: MutableState<OrderFormSettings>,
    updated: OrderFormSettings,
) {
    orderFormSettings.value = updated
    AppPreferences.saveOrderFormSettings(updated)
}

internal fun onClientFormSettingsChanged(
    clientFormSettings: MutableState<ClientFormSettings>,
    updated: ClientFormSettings,
) {
    clientFormSettings.value = updated
    AppPreferences.saveClientFormSettings(updated)
}

/**
 * The chooser is only opened by handleCreateClick while cashMovement is on, so switching
 * cashMovement off also closes a chooser that is open.
 */
internal fun onProfileLayoutSettingsChanged(
    profileLayoutSettings: MutableState<ProfileLayoutSettings>,
    showCreateChooser: MutableState<Boolean>,
    updated: ProfileLayoutSettings,
) {
    profileLayoutSettings.value = updated
    if (!updated.cashMovement) showCreateChooser.value = false
    AppPreferences.saveProfileLayoutSettings(updated)
}

/**
 * Neither the loading flag nor the stored action is ever reset here. To reach the first branch
 * again the flag must be lowered, and to reach the immediate apply the stored action must be set
 * back to null, both by whatever runs the stored action.
 */
internal fun onAppearanceApplyRequested(
    appearanceLoading: MutableState<Boolean>,
    pendingAppearanceApply: MutableState<(() -> Unit)?>,
    apply: () -> Unit,
) {
    // A request made before the pending apply has run is dropped, so that apply is kept and never
    // replaced; once it has run under the overlay, a later request applies at once. The action is
    // stored before the loading flag is raised, so anything reacting to the flag already finds it
    // set.
    if (!appearanceLoading.value) {
        pendingAppearanceApply.value = apply
        appearanceLoading.value = true
    } else if (pendingAppearanceApply.value == null) {
        apply()
    }
}

/**
 * Its only decision is which theme variant wraps the content. Every holder and callback is passed
 * to MainAppSurface unchanged.
 */
@Composable
internal fun MainAppThemedContent(
    splashVisible: MutableState<Boolean>,
    registrationDone: MutableState<Boolean>,
    currentTheme: MutableState<AppTheme>,
    composeMainContent: MutableState<Boolean>,
    navController: NavHostController,
    viewModel: MainViewModel,
    currentLanguage: MutableState<AppLanguage>,
    onOrderFormSettingsChange: (OrderFormSettings) -> Unit,
    onClientFormSettingsChange: (ClientFormSettings) -> Unit,
    userProfile: MutableState<UserProfile>,
    orderFormSettings: MutableState<OrderFormSettings>,
    clientFormSettings: MutableState<ClientFormSettings>,
    currentPreset: MutableState<AppPreset>,
    onOrderClick: (String) -> Unit,
    onOpenClientEditor: (ClientEditorTarget) -> Unit,
    navGate: NavigationGate,
    onCreateOrderForClient: (Client) -> Unit,
    currentTab: ScreenTab,
    openCreateOrder: (String, String) -> Unit,
    tabReselectTicks: SnapshotStateMap<ScreenTab, Int>,
    onAppearanceReload: () -> Unit,
    onProfileLayoutSettingsChange: (ProfileLayoutSettings) -> Unit,
    profileLayoutSettings: MutableState<ProfileLayoutSettings>,
    showVerifiedToast: MutableState<Boolean>,
    verifiedToastToken: MutableIntState,
    animationsEnabled: MutableState<Boolean>,
    presetToastName: MutableState<String>,
    showPresetToast: MutableState<Boolean>,
    presetToastToken: MutableIntState,
    showCreateChooser: MutableState<Boolean>,
    userMessage: State<String?>,
    appearanceLoading: MutableState<Boolean>,
) {
    // Until the splash is gone and registration is done, the pre-app variant of the theme is used.
    MyProfileTheme(
        if (splashVisible.value || !registrationDone.value) {
            currentTheme.value.forPreApp()
        } else {
            currentTheme.value
        },
    ) {
        MainAppSurface(
            splashVisible = splashVisible,
            composeMainContent = composeMainContent,
            navController = navController,
            viewModel = viewModel,
            registrationDone = registrationDone,
            currentTheme = currentTheme,
            currentLanguage = currentLanguage,
            onOrderFormSettingsChange = onOrderFormSettingsChange,
            onClientFormSettingsChange = onClientFormSettingsChange,
            userProfile = userProfile,
            orderFormSettings = orderFormSettings,
            clientFormSettings = clientFormSettings,
            currentPreset = currentPreset,
            onOrderClick = onOrderClick,
            onOpenClientEditor = onOpenClientEditor,
            navGate = navGate,
            onCreateOrderForClient = onCreateOrderForClient,
            currentTab = currentTab,
            openCreateOrder = openCreateOrder,
            tabReselectTicks = tabReselectTicks,
            onAppearanceReload = onAppearanceReload,
            onProfileLayoutSettingsChange = onProfileLayoutSettingsChange,
            profileLayoutSettings = profileLayoutSettings,
            showVerifiedToast = showVerifiedToast,
            verifiedToastToken = verifiedToastToken,
            animationsEnabled = animationsEnabled,
            presetToastName = presetToastName,
            showPresetToast = showPresetToast,
            presetToastToken = presetToastToken,
            showCreateChooser = showCreateChooser,
            userMessage = userMessage,
            appearanceLoading = appearanceLoading,
        )
    }
}

// The create-order dialog content and the client editor dialog, with the helpers they read.
// Members used here but declared elsewhere: the state readers orderFormSettingsOf,
// clientFormSettingsOf, ordersForList and readClients, and popClientEditor,
// popClientEditorAndCreateOrder, deleteClientAndPop and saveClient in this file; navigateToTab in
// MainAppScreen.kt.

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
    // Creating a client from inside this dialog calls addClient without popping, so the dialog
    // stays open. Creating an order adds it, pops the dialog route, and only then switches to the
    // orders tab, so the tab navigation starts from a back stack without the dialog.
    CreateOrderDialog(
        prefilledPhone = args.phone,
        prefilledName = args.name,
        clients = readClients(clientsState),
        orders = ordersForList(ordersState),
        formSettings = orderFormSettingsOf(orderFormSettingsState),
        onDismiss = { navController.popBackStack<CreateOrderRoute>(inclusive = true) },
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
            navController.popBackStack<CreateOrderRoute>(inclusive = true)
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
    // Because the clients flow is collected here, the dialog recomposes whenever the list changes,
    // and the client is looked up again each time.
    val clients by viewModel.clients.collectAsState()
    val args = backStackEntry.toRoute<ClientEditorRoute>()
    // If the client is deleted while the editor is open, this lookup returns null and the dialog
    // switches to new-client mode with the route's initial name and phone.
    val client = clients.find { it.id == args.clientId }
    Dialog(
        onDismissRequest = {
            navController.popBackStack<ClientEditorRoute>(inclusive = true)
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        AppDialogNoDim()
        val isNew = client == null
        val title = when {
            // A client whose name is blank still gets a title, using the localized generic client
            // label.
            client != null -> client.name.ifBlank { tr("Клиент", "Client", "客户") }
            else -> tr("Новый клиент", "New client", "新客户")
        }
        // For an existing client its stored fields win and the route's initial name and phone are
        // ignored. Address, notes and extra fields start empty for a new client.
        ClientEditorScreen(
            title = title,
            isNew = isNew,
            initialName = client?.name ?: args.initialName,
            initialPhone = client?.phone ?: args.initialPhone,
            initialAddress = client?.address ?: "",
            initialNotes = client?.notes ?: "",
            initialExtraFields = client?.extraFields ?: emptyList(),
            formSettings = clientFormSettingsOf(clientFormSettingsState),
            onDismiss = { popClientEditor(navController) },
            onCreateOrder = if (client != null) {
                { popClientEditorAndCreateOrder(navController, onCreateOrderForClient, client) }
            } else {
                // An unsaved client has no create-order action, so null is passed.
                null
            },
            onDelete = if (client != null) {
                { deleteClientAndPop(viewModel, client, navController) }
            } else {
                // The same applies to delete: there is nothing to delete yet.
                null
            },
            onConfirm = { name, phone, address, notes, extraFields ->
                saveClient(
                    editing = client,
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

private fun ordersForList(ordersState: State<List<Order>>): List<Order> {
    return ordersState.value
}

/**
 * Used for the dialog's back or outside-click dismissal. popOrderDetailOnClose below performs the
 * same pop for the dialog's own close action.
 */
internal fun popOrderDetailOnDismiss(navController: NavHostController) {
    navController.popBackStack<OrderDetailRoute>(inclusive = true)
}

internal fun popOrderDetailOnClose(navController: NavHostController) {
    navController.popBackStack<OrderDetailRoute>(inclusive = true)
}

internal fun changeOrderStatus(
    viewModel: MainViewModel,
    order: Order,
    newStatus: OrderStatus
) {
    // Only the id and the new status are passed on, so the view model applies the status to
    // whatever order it holds under that id.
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
    // The language is read from the holder when the invoice is requested, not when the dialog
    // opened, so a language changed in between is the one used.
    return viewModel.generateOrderInvoice(order, currentLanguage.value)
}

internal fun deleteOrderAndPop(
    viewModel: MainViewModel,
    order: Order,
    navController: NavHostController
) {
    // Once the order leaves the orders list, orderDetailDestination would also close through its
    // missing-order branch. The direct pop here closes it without waiting for the list to update.
    viewModel.deleteOrder(order.id)
    navController.popBackStack<OrderDetailRoute>(inclusive = true)
}

private fun expensesOf(expensesState: State<List<Expense>>): List<Expense> {
    return expensesState.value
}

internal fun popClientEditor(navController: NavHostController) {
    navController.popBackStack<ClientEditorRoute>(inclusive = true)
}

internal fun popClientEditorAndCreateOrder(
    navController: NavHostController,
    onCreateOrderForClient: (Client) -> Unit,
    client: Client
) {
    // The editor is popped before the callback runs, so whatever the callback navigates to lands
    // on a back stack without the editor.
    navController.popBackStack<ClientEditorRoute>(inclusive = true)
    onCreateOrderForClient(client)
}

internal fun deleteClientAndPop(
    viewModel: MainViewModel,
    client: Client,
    navController: NavHostController
) {
    viewModel.deleteClient(client.id)
    navController.popBackStack<ClientEditorRoute>(inclusive = true)
}

internal fun saveClient(
    editing: Client?,
    viewModel: MainViewModel,
    navController: NavHostController,
    name: String,
    phone: String,
    address: String,
    notes: String,
    extraFields: List<OrderExtraField>
) {
    // The copy keeps the client's id and any fields not listed. oldPhone carries the phone from
    // before the edit, because the copy already holds the new one.
    if (editing != null) {
        viewModel.updateClient(
            editing.copy(
                name = name,
                phone = phone,
                address = address,
                notes = notes,
                extraFields = extraFields
            ),
            oldPhone = editing.phone
        )
    } else {
        // A new client gets its id from the view model, since none is passed here.
        viewModel.addClient(name, phone, address, notes, extraFields = extraFields)
    }
    // The route is popped in both branches, after the view model call.
    navController.popBackStack<ClientEditorRoute>(inclusive = true)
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
    // The order is found by id in the current list each time the orders flow emits, so edits made
    // elsewhere show up in the open dialog.
    val order = ordersForList(ordersState).firstOrNull { it.id == orderId }
    if (order == null) {
        // The order is gone, so the detail screen closes itself.
        LaunchedEffect(orderId) {
            navController.popBackStack<OrderDetailRoute>(inclusive = true)
        }
        return
    }
    Dialog(
        onDismissRequest = { popOrderDetailOnDismiss(navController) },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        AppDialogNoDim()
        // The arguments are positional, so their order has to match OrderDetailDialog's parameter
        // list. The delete action uses the order captured in this composition.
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
    // The flow is collected here, outside the Dialog, and the resulting State is handed to
    // ExpensesContent, which reads it inside the dialog content.
    val expensesState = viewModel.expenses.collectAsState()
    Dialog(
        onDismissRequest = { popExpensesRoute(navController) },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        ExpensesContent(navController, viewModel, expensesState)
    }
}

internal fun popExpensesRoute(navController: NavHostController) {
  // With saveState false, no state of the popped expenses destination is kept for a later restore.
  navController.popBackStack<ExpensesRoute>(inclusive = true, saveState = false)
}

@Composable
internal fun ExpensesContent(
  navController: NavHostController,
  viewModel: MainViewModel,
  expensesState: State<List<Expense>>,
) {
  AppDialogNoDim()
  // The list is read through expensesOf inside this composable, so adding or deleting an expense
  // recomposes the screen with the new list.
  val list = expensesOf(expensesState)
  // Adding forwards amount, note and the income flag as they are, and deleting passes only the
  // expense id.
  ExpensesScreen(
    list,
    onDismiss = {
      popExpensesRoute(navController)
    },
    onAdd = { amount, note, isIncome -> viewModel.addExpense(amount, note, isIncome)  },
    onDelete = { expense -> viewModel.deleteExpense(expense.id)  },
  )
}

@Composable
internal fun ProfileEditorDialog(
  navController: NavHostController,
  userProfileState: MutableState<UserProfile>,
  currentLanguageState: MutableState<AppLanguage>,
  registrationDoneState: MutableState<Boolean>,
  scope: AnimatedContentScope,
  entry: NavBackStackEntry,
) {
  Dialog(
    onDismissRequest = {
      navController.popBackStack<ProfileEditorRoute>(inclusive = true)
    },
    properties = DialogProperties(
      dismissOnBackPress = true,
      dismissOnClickOutside = true,
      usePlatformDefaultWidth = false,
    ),
  ){
    AppDialogNoDim()
    // Profile and language are read inside the dialog content, so it recomposes when either holder
    // changes.
    val profile = userProfileOf(userProfileState)
    val language = languageOf(currentLanguageState)
    // On save, the holder is updated first so the UI reflects the new profile, then the profile is
    // persisted, then the dialog closes. On sign-out, the dialog closes first, then the server
    // session ends and registration is cleared. Setting registrationDone to false last makes
    // MainAppThemedContent switch to the pre-app theme variant.
    ProfileEditorScreen(
      userProfile = profile,
      currentLanguage = language,
      onClose = {
        navController.popBackStack<ProfileEditorRoute>(inclusive = true)
      },
      onSave = { updatedProfile ->
        setUserProfile(userProfileState, updatedProfile)
        AppPreferences.saveUserProfile(updatedProfile)
        navController.popBackStack<ProfileEditorRoute>(inclusive = true)
      },
      onSignOut = {
        navController.popBackStack<ProfileEditorRoute>(inclusive = true)
        ServerApi.signOut()
        AppPreferences.clearRegistration()
        setRegistrationDone(registrationDoneState, false)
      },
    )
  }
}

// Navigates to the tab; a reselection of the current tab bumps its reselect counter
internal fun selectTab(
  navController: NavHostController,
  tabReselectTicks: SnapshotStateMap<ScreenTab, Int>,
  tab: ScreenTab,
) {
  // A tab with no entry in the map counts from zero. The first reselect stores 1, the next stores
  // 2, and so on.
  navigateToTab(navController, tab) { tabReselectTicks[tab] = (tabReselectTicks[tab] ?: 0) + 1 }
}

// Create button: on the calls tab without cash movement it opens a new client,
// with cash movement it toggles the chooser, otherwise it opens a new order
internal fun handleCreateClick(
  currentTab: ScreenTab,
  onOpenClientEditor: (ClientEditorTarget) -> Unit,
  openCreateOrder: (String, String) -> Unit,
  profileLayoutSettingsState: MutableState<ProfileLayoutSettings>,
  showCreateChooserState: MutableState<Boolean>,
) {
  // With cashMovement on, the second branch applies on every tab, including the calls tab.
  // Starting from a closed chooser, two presses open it and then close it. The first branch leaves
  // the chooser flag untouched.
  if (currentTab == ScreenTab.CALLS_AND_CLIENTS && !profileLayoutSettingsOf(profileLayoutSettingsState).cashMovement) {
    onOpenClientEditor(ClientEditorTarget())
  } else if (profileLayoutSettingsOf(profileLayoutSettingsState).cashMovement) {
    setShowCreateChooser(showCreateChooserState, !showCreateChooser(showCreateChooserState))
  } else {
    setShowCreateChooser(showCreateChooserState, false)
    // The empty phone and name mean the create-order dialog opens with nothing prefilled.
    openCreateOrder("", "")
  }
}

internal fun hideCreateChooser(showCreateChooserState: MutableState<Boolean>) {
  setShowCreateChooser(showCreateChooserState, false)
}

internal fun createOrderFromChooser(
  openCreateOrder: (String, String) -> Unit,
  showCreateChooserState: MutableState<Boolean>,
) {
  // The chooser is closed before the action, so it is already hidden when the dialog route opens.
  setShowCreateChooser(showCreateChooserState, false)
  openCreateOrder("", "")
}

internal fun openClientEditorFromChooser(
  onOpenClientEditor: (ClientEditorTarget) -> Unit,
  showCreateChooserState: MutableState<Boolean>,
) {
  // An empty ClientEditorTarget opens the editor in new-client mode, because onClientEditorOpen
  // sends an empty id for it.
  setShowCreateChooser(showCreateChooserState, false)
  onOpenClientEditor(ClientEditorTarget())
}

internal fun navigateToExpenses(
  navGate: NavigationGate,
  navController: NavHostController,
  showCreateChooserState: MutableState<Boolean>,
) {
  // The chooser is closed even when tryOpen refuses and no navigation follows.
  setShowCreateChooser(showCreateChooserState, false)
  if (navGate.tryOpen()) { navController.navigate(ExpensesRoute) }
}

internal fun hideVerifiedToast(showVerifiedToastState: MutableState<Boolean>) {
  setShowVerifiedToast(showVerifiedToastState, false)
}

internal fun hidePresetToast(showPresetToastState: MutableState<Boolean>) {
  setShowPresetToast(showPresetToastState, false)
}

// Readers and writers of the state holders the entry remembers; a read inside a composable
// subscribes it to the holder.
internal fun languageOf(state: MutableState<AppLanguage>): AppLanguage = state.value
/**
 * The readers below follow the same pattern and never write, so calling one has no effect beyond
 * the read and its subscription.
 */
internal fun themeOf(state: MutableState<AppTheme>): AppTheme = state.value
internal fun animationsEnabledOf(state: MutableState<Boolean>): Boolean = state.value
internal fun userProfileOf(state: MutableState<UserProfile>): UserProfile = state.value
internal fun profileLayoutSettingsOf(state: MutableState<ProfileLayoutSettings>): ProfileLayoutSettings = state.value
internal fun orderFormSettingsOf(state: MutableState<OrderFormSettings>): OrderFormSettings = state.value
internal fun clientFormSettingsOf(state: MutableState<ClientFormSettings>): ClientFormSettings = state.value
internal fun presetOf(state: MutableState<AppPreset>): AppPreset = state.value
internal fun verifiedToastTokenOf(state: MutableIntState): Int = state.intValue
internal fun presetToastTokenOf(state: MutableIntState): Int = state.intValue
internal fun showCreateChooser(state: MutableState<Boolean>): Boolean = state.value
private fun readClients(state: State<List<Client>>): List<Client> = state.value

// Theme, language and animations are stored as they change.
internal fun setTheme(state: MutableState<AppTheme>, theme: AppTheme) {
    state.value = theme
    AppPreferences.saveTheme(theme)
}

internal fun setLanguage(state: MutableState<AppLanguage>, lang: AppLanguage) {
    state.value = lang
    AppPreferences.saveLanguage(lang)
}

internal fun setAnimationsEnabled(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
    AppPreferences.saveAnimationsEnabled(enabled)
}

/**
 * Unlike the three setters above, these only write the holder and persist nothing. Preset, toast,
 * profile and registration values set here are not saved unless a caller saves them, as
 * ProfileEditorDialog does for the profile.
 */
internal fun setPreset(state: MutableState<AppPreset>, preset: AppPreset) { state.value = preset }
internal fun setPresetToastName(state: MutableState<String>, name: String) { state.value = name }
internal fun setShowPresetToast(state: MutableState<Boolean>, show: Boolean) { state.value = show }
internal fun setPresetToastToken(state: MutableIntState, token: Int) { state.intValue = token }
internal fun setShowVerifiedToast(state: MutableState<Boolean>, show: Boolean) { state.value = show }
internal fun setVerifiedToastToken(state: MutableIntState, token: Int) { state.intValue = token }
internal fun setShowCreateChooser(state: MutableState<Boolean>, show: Boolean) { state.value = show }
internal fun setUserProfile(state: MutableState<UserProfile>, profile: UserProfile) { state.value = profile }
/**
 * While this holder is false, MainAppThemedContent themes the app with the pre-app variant.
 */
internal fun setRegistrationDone(state: MutableState<Boolean>, done: Boolean) { state.value = done }
