package com.dalrolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.AppPreset
import com.dalrolix.app.data.model.AppTheme
import com.dalrolix.app.data.model.ClientFormSettings
import com.dalrolix.app.data.model.OrderFormSettings
import com.dalrolix.app.data.model.ProfileLayoutSettings
import com.dalrolix.app.data.model.UserProfile
import com.dalrolix.app.data.model.text
import com.dalrolix.app.ui.navigation.ScreenTab
import com.dalrolix.app.ui.screens.SettingsScreen

/**
 * Renders whichever tab the current back stack entry names. State arrives as MutableState holders
 * so the settings and toast callbacks below can write back into them.
 */
@Composable
private fun mainTabEntry(
    viewModel: MainViewModel,
    tabReselectTicks: SnapshotStateMap<ScreenTab, Int>,
    onOrderClick: (String) -> Unit,
    onOpenClientEditor: (ClientEditorTarget) -> Unit,
    onAppearanceReload: () -> Unit,
    navGate: NavigationGate,
    navController: NavHostController,
    onOrderFormSettingsChange: (OrderFormSettings) -> Unit,
    onClientFormSettingsChange: (ClientFormSettings) -> Unit,
    onProfileLayoutSettingsChange: (ProfileLayoutSettings) -> Unit,
    currentLanguageDelegate: MutableState<AppLanguage>,
    profileLayoutSettingsDelegate: MutableState<ProfileLayoutSettings>,
    userProfileDelegate: MutableState<UserProfile>,
    orderFormSettingsDelegate: MutableState<OrderFormSettings>,
    showVerifiedToastDelegate: MutableState<Boolean>,
    verifiedToastTokenDelegate: MutableIntState,
    currentThemeDelegate: MutableState<AppTheme>,
    animationsEnabledDelegate: MutableState<Boolean>,
    clientFormSettingsDelegate: MutableState<ClientFormSettings>,
    currentPresetDelegate: MutableState<AppPreset>,
    presetToastNameDelegate: MutableState<String>,
    showPresetToastDelegate: MutableState<Boolean>,
    presetToastTokenDelegate: MutableIntState,
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // The tab comes from the route argument, so each tab is a separate back stack destination
    // rather than local state.
    val tab = tabFromRoute(backStackEntry.toRoute<TabRoute>().tab)
    when (tab) {
        // A tab with no entry in tabReselectTicks gets 0, the same value as a tab that was never
        // reselected.
        ScreenTab.ORDERS -> OrdersTab(
            viewModel = viewModel,
            currentLanguage = languageOf(currentLanguageDelegate),
            reselectTick = tabReselectTicks[ScreenTab.ORDERS] ?: 0,
            onOrderClick = onOrderClick
        )

        // The calls list follows the profile layout's activity flag, so changing that setting in
        // Settings also changes this tab.
        ScreenTab.CALLS_AND_CLIENTS -> ContactsTab(
            viewModel = viewModel,
            currentLanguage = languageOf(currentLanguageDelegate),
            showCalls = profileLayoutSettingsOf(profileLayoutSettingsDelegate).activity,
            reselectTick = tabReselectTicks[ScreenTab.CALLS_AND_CLIENTS] ?: 0,
            onOpenClientEditor = onOpenClientEditor
        )

        // The verified toast sets its flag and also bumps a token, so a second trigger while the
        // flag is already true still changes state.
        ScreenTab.PROFILE -> ProfileTab(
            viewModel = viewModel,
            userProfile = userProfileOf(userProfileDelegate),
            profileLayoutSettings = profileLayoutSettingsOf(profileLayoutSettingsDelegate),
            orderFormSettings = orderFormSettingsOf(orderFormSettingsDelegate),
            reselectTick = tabReselectTicks[ScreenTab.PROFILE] ?: 0,
            onShowVerifiedToast = {
                setShowVerifiedToast(showVerifiedToastDelegate, true)
                setVerifiedToastToken(verifiedToastTokenDelegate, verifiedToastTokenOf(verifiedToastTokenDelegate) + 1)
            }
        )

        // Theme, language and animation changes are written straight into the shared holders; form
        // and layout settings go through the caller's change callbacks instead.
        ScreenTab.SETTINGS -> SettingsScreen(
            reselectTick = tabReselectTicks[ScreenTab.SETTINGS] ?: 0,
            currentTheme = themeOf(currentThemeDelegate),
            currentLanguage = languageOf(currentLanguageDelegate),
            animationsEnabled = animationsEnabledOf(animationsEnabledDelegate),
            onThemeChange = { setTheme(currentThemeDelegate, it) },
            onLanguageChange = { setLanguage(currentLanguageDelegate, it) },
            onAnimationsEnabledChange = { setAnimationsEnabled(animationsEnabledDelegate, it) },
            onReloadAppearance = onAppearanceReload,
            userProfile = userProfileOf(userProfileDelegate),
            onOpenProfileEditor = {
                if (navGate.tryOpen()) {
                    // tryOpen() must return true before the editor route is pushed, so a call
                    // while the gate is closed pushes nothing.
                    navController.navigate(ProfileEditorRoute)
                }
            },
            orderFormSettings = orderFormSettingsOf(orderFormSettingsDelegate),
            onOrderFormSettingsChange = onOrderFormSettingsChange,
            clientFormSettings = clientFormSettingsOf(clientFormSettingsDelegate),
            onClientFormSettingsChange = onClientFormSettingsChange,
            profileLayoutSettings = profileLayoutSettingsOf(profileLayoutSettingsDelegate),
            onProfileLayoutSettingsChange = onProfileLayoutSettingsChange,
            currentPreset = presetOf(currentPresetDelegate),
            onPresetChange = { preset ->
                // Apply preset to existing settings
                val newOrderSettings = preset.applyTo(orderFormSettingsOf(orderFormSettingsDelegate), languageOf(currentLanguageDelegate))
                onOrderFormSettingsChange(newOrderSettings)
                val newClientSettings = preset.applyTo(clientFormSettingsOf(clientFormSettingsDelegate), languageOf(currentLanguageDelegate))
                onClientFormSettingsChange(newClientSettings)
                AppPreferences.savePreset(preset)
                setPreset(currentPresetDelegate, preset)
                // Clear all local data
                viewModel.clearAllData()
                setPresetToastName(presetToastNameDelegate, preset.label.text(languageOf(currentLanguageDelegate)))
                setShowPresetToast(showPresetToastDelegate, true)
                setPresetToastToken(presetToastTokenDelegate, presetToastTokenOf(presetToastTokenDelegate) + 1)
            }
        )
    }
}

/**
 * Collects orders and clients here, in the dialog destination, so the form gets the current lists
 * each time they change.
 */
@Composable
private fun createOrderDialogEntry(
    viewModel: MainViewModel,
    navController: NavHostController,
    orderFormSettingsDelegate: MutableState<OrderFormSettings>,
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Arguments are decoded from the back stack entry, so a restored entry reopens the dialog with
    // the same route values.
    val createOrderArgs = backStackEntry.toRoute<CreateOrderRoute>()
    val orders by viewModel.orders.collectAsState()
    val clients by viewModel.clients.collectAsState()

    // Гасимо usePlatformDefaultWidth.
    Dialog(
        onDismissRequest = { navController.popBackStack(CreateOrderRoute::class, inclusive = true, saveState = false) },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The form settings are read on each recomposition, so changes made elsewhere reach an
        // already open dialog.
        createOrderDialogContent(
            route = createOrderArgs,
            navController = navController,
            viewModel = viewModel,
            clients = clients,
            orders = orders,
            orderFormSettings = orderFormSettingsOf(orderFormSettingsDelegate)
        )
    }
}
