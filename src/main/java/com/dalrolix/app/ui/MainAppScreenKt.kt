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

/**
 * The extras are ignored; every call builds a fresh MainViewModel with no arguments.
 */
internal fun createMainViewModel(extras: CreationExtras): MainViewModel = MainViewModel()

// Closes the topmost overlay: the verified toast first, then the preset toast, then the create chooser.
internal fun dismissOverlays(
    showVerifiedToast: MutableState<Boolean>,
    showPresetToast: MutableState<Boolean>,
    showCreateChooser: MutableState<Boolean>,
) {
    // Only one overlay closes per call, so repeated back presses peel them off one at a time. When
    // neither toast is shown, the chooser is set false even if it is already closed.
    when {
        showVerifiedToast.value -> showVerifiedToast.value = false
        showPresetToast.value -> showPresetToast.value = false
        else -> showCreateChooser.value = false
    }
}

internal fun onDevicePermissionResult(viewModel: MainViewModel, granted: Boolean) {
    // Device sync runs only when permission was granted, but achievements are checked either way.
    // The counts are read after syncWithDevice returns.
    if (granted) viewModel.syncWithDevice()
    checkAndNotifyAllAchievements(viewModel.orders.value.size, viewModel.clients.value.size)
}

internal fun onCreateOrderRequest(
    navGate: NavigationGate,
    navController: NavController,
    phone: String,
    name: String,
) {
    // When the gate refuses, the request is dropped, not queued, so a quick second tap cannot push
    // the route twice.
    if (navGate.tryOpen()) {
        navController.navigate(CreateOrderRoute(phone, name))
    }
}

/**
 * The phone goes first and the name second, the order openCreateOrder expects.
 */
internal fun onClientSelected(openCreateOrder: (String, String) -> Unit, client: Client) {
    openCreateOrder(client.phone, client.name)
}

internal fun onOrderSelected(navGate: NavigationGate, navController: NavController, orderId: String) {
    if (navGate.tryOpen()) navController.navigate(OrderDetailRoute(orderId))
}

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

internal fun onOrderFormSettingsChanged(
    orderFormSettings: MutableState<OrderFormSettings>,
    updated: OrderFormSettings,
) {
    // The in-memory state is updated first and then persisted, so the screen reflects the change
    // even if saving is slow.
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

internal fun onProfileLayoutSettingsChanged(
    profileLayoutSettings: MutableState<ProfileLayoutSettings>,
    showCreateChooser: MutableState<Boolean>,
    updated: ProfileLayoutSettings,
) {
    profileLayoutSettings.value = updated
    // The chooser is only forced closed when cashMovement is off; turning it on leaves the chooser
    // as it was. This runs before saving, so the state is right even if the save fails.
    if (!updated.cashMovement) showCreateChooser.value = false
    AppPreferences.saveProfileLayoutSettings(updated)
}

internal fun onAppearanceApplyRequested(
    appearanceLoading: MutableState<Boolean>,
    pendingAppearanceApply: MutableState<(() -> Unit)?>,
    apply: () -> Unit,
) {
    // A request made while loading is dropped, so the first pending apply is kept and never
    // replaced. The action is stored before the loading flag is raised, so anything reacting to
    // the flag already finds it set.
    if (!appearanceLoading.value) {
        pendingAppearanceApply.value = apply
        appearanceLoading.value = true
    }
}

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
    userMessage: State<String>,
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
        MainAppContent(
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
