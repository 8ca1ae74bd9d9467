package com.dalrolix.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.AppPreset
import com.dalrolix.app.data.model.ClientFormSettings
import com.dalrolix.app.data.model.OrderFormSettings
import com.dalrolix.app.data.model.ProfileLayoutSettings
import com.dalrolix.app.data.model.UserProfile
import com.dalrolix.app.ui.screens.ClientEditorScreen
import com.dalrolix.app.ui.screens.CreateOrderScreen
import com.dalrolix.app.ui.screens.ExpensesScreen
import com.dalrolix.app.ui.screens.OrderDetailScreen
import com.dalrolix.app.ui.screens.RegistrationScreen
import com.dalrolix.app.ui.screens.UserProfileScreen

/**
 * Registration screen. Its Enter commits profile, preset and completion flag together.
 */
private fun NavGraphBuilder.addRegistrationRoute(
            viewModel: MainViewModel,
    currentLanguageDelegate: MutableState<AppLanguage>,
    splashVisibleDelegate: MutableState<Boolean>,
    onOrderFormSettingsChange: (OrderFormSettings) -> Unit,
    onClientFormSettingsChange: (ClientFormSettings) -> Unit,
    userProfileDelegate: MutableState<UserProfile>,
    orderFormSettingsDelegate: MutableState<OrderFormSettings>,
    clientFormSettingsDelegate: MutableState<ClientFormSettings>,
    currentPresetDelegate: MutableState<AppPreset>,
    registrationDoneDelegate: MutableState<Boolean>
) {
    // ── Registration ──────────────────────────────────────────────
    composable<RegistrationRoute> {
        // Read inside the composable so a language change recomposes this screen.
        val currentLanguage = currentLanguageDelegate.value
        // splashVisible only drives showBackground.
        val splashVisible = splashVisibleDelegate.value
        // Order matters in onEnter. The preset is applied to the current form settings, so fields
        // it does not touch keep their values. Everything is saved and the sync is started before
        // registrationDone flips to true.
        RegistrationScreen(
            currentLanguage = currentLanguage,
            onEnter = { result ->
                // Commit on Enter: store the profile, apply the picked preset to both forms,
                // then mark registration as complete and sync.
                userProfileDelegate.value = result.profile
                AppPreferences.saveUserProfile(result.profile)

                val newOrderSettings = result.preset.applyTo(orderFormSettingsDelegate.value, currentLanguageDelegate.value)
                onOrderFormSettingsChange(newOrderSettings)
                val newClientSettings = result.preset.applyTo(clientFormSettingsDelegate.value, currentLanguageDelegate.value)
                onClientFormSettingsChange(newClientSettings)
                AppPreferences.savePreset(result.preset)

                currentPresetDelegate.value = result.preset
                AppPreferences.saveRegistrationComplete()
                                viewModel.syncWithServer()
                registrationDoneDelegate.value = true
            },
            showBackground = splashVisible
        )
    }
}

/**
 * Every state is passed as a holder, not a value, because the graph builder runs once. Reading
 * .value inside each composable or callback picks up the latest value and lets Compose recompose
 * on change.
 */
private fun NavGraphBuilder.addMainRoutes(
    viewModel: MainViewModel,
    tabReselectTicks: SnapshotStateMap<String, Int>,
    onOrderClick: (String) -> Unit,
    onOpenClientEditor: (String?) -> Unit,
    onAppearanceReload: (Boolean) -> Unit,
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
    currentThemeDelegate: MutableState<String>,
    animationsEnabledDelegate: MutableState<Boolean>,
    clientFormSettingsDelegate: MutableState<ClientFormSettings>,
    currentPresetDelegate: MutableState<AppPreset>,
    presetToastNameDelegate: MutableState<String>,
    showPresetToastDelegate: MutableState<Boolean>,
    presetToastTokenDelegate: MutableIntState,
    onCreateOrderForClient: (String) -> Unit,
    registrationDoneDelegate: MutableState<Boolean>
) {
    // ── Tab: Dashboard / Orders ───────────────────────────────────
    composable<TabRoute> {
        // onAddOrder reuses onOrderClick. In onLanguageChange the order settings are assigned
        // directly, while the client settings go through onClientFormSettingsChange. Both
        // callbacks read the current language from its holder.
        MainScreenTabContent(
                    viewModel = viewModel,
                    tabReselectTicks = tabReselectTicks,
            navGate = navGate,
            navController = navController,
            onOrderClick = onOrderClick,
            onAddOrder = onOrderClick,
            onQuickCreateForClient = onOpenClientEditor,
            onFormSettingsChange = onAppearanceReload,
            onLanguageChange = { newLanguage ->
                currentLanguageDelegate.value = newLanguage
                userProfileDelegate.value = userProfileDelegate.value.copy(language = newLanguage)
                orderFormSettingsDelegate.value = orderFormSettingsDelegate.value.copy(language = newLanguage)
                onClientFormSettingsChange(clientFormSettingsDelegate.value.copy(language = newLanguage))
                AppPreferences.saveLanguage(newLanguage)
            },
            onOrderFormSettingsChange = onOrderFormSettingsChange,
            onClientFormSettingsChange = onClientFormSettingsChange,
            onProfileLayoutSettingsChange = onProfileLayoutSettingsChange,
            currentLanguage = currentLanguageDelegate.value,
            profileLayoutSettings = profileLayoutSettingsDelegate.value,
            userProfile = userProfileDelegate.value,
            orderFormSettings = orderFormSettingsDelegate.value,
            showVerifiedToast = showVerifiedToastDelegate.value,
            verifiedToastToken = verifiedToastTokenDelegate.intValue,
            onAcknowledgeVerifiedToast = { showVerifiedToastDelegate.value = false },
            currentThemeName = currentThemeDelegate.value,
            animationsEnabled = animationsEnabledDelegate.value,
            clientFormSettings = clientFormSettingsDelegate.value,
            currentPreset = currentPresetDelegate.value,
            presetToastMessage = presetToastNameDelegate.value,
            showPresetToast = showPresetToastDelegate.value,
            presetToastToken = presetToastTokenDelegate.intValue,
            onPresetChange = { preset ->
                currentPresetDelegate.value = preset
                val newOrderSettings = preset.applyTo(orderFormSettingsDelegate.value, currentLanguageDelegate.value)
                onOrderFormSettingsChange(newOrderSettings)
                val newClientSettings = preset.applyTo(clientFormSettingsDelegate.value, currentLanguageDelegate.value)
                onClientFormSettingsChange(newClientSettings)
                AppPreferences.savePreset(preset)
            }
        )
    }

    // ── Create Order ──────────────────────────────────────────────
    composable<CreateOrderRoute> {
        // The order is added before popBackStack, so the previous screen already sees it when it
        // returns. Back discards without saving.
        CreateOrderScreen(
            orderFormSettings = orderFormSettingsDelegate.value,
            userProfile = viewModel.userProfile,
            onSave = { order ->
                viewModel.addOrder(order)
                navController.popBackStack()
            },
            onBack = { navController.popBackStack() }
        )
    }

    // ── Client Editor ──────────────────────────────────────────────
    composable<ClientEditorRoute> {
        ClientEditorScreen(
            clientFormSettings = clientFormSettingsDelegate.value,
                        viewModel = viewModel,
            onBack = { navController.popBackStack() },
            onCreateOrder = onCreateOrderForClient
        )
    }

    // ── Order Detail ──────────────────────────────────────────────
    composable<OrderDetailRoute> {
        // userProfile comes from the view model here, not from userProfileDelegate.
        OrderDetailScreen(
                        viewModel = viewModel,
            orderFormSettings = orderFormSettingsDelegate.value,
            userProfile = viewModel.userProfile,
            language = currentLanguageDelegate.value,
            onBack = { navController.popBackStack() }
        )
    }

    // ── Expenses ──────────────────────────────────────────────────
    composable<ExpensesRoute> {
        ExpensesScreen(
                        viewModel = viewModel,
            onBack = { navController.popBackStack() }
        )
    }

    // ── Profile editor ───────────────────────────────────────────────
    composable<ProfileEditorRoute> {
        val currentLanguage = currentLanguageDelegate.value
        // onSave stores the profile in memory and in preferences before leaving, so the profile
        // tab shows the saved values.
        UserProfileScreen(
            userProfile = userProfileDelegate.value,
            language = currentLanguage,
            onSave = { newProfile ->
                userProfileDelegate.value = newProfile
                AppPreferences.saveUserProfile(newProfile)
                navController.navigate(TAB_PROFILE) {
                    // inclusive = false pops the back stack down to destination 0 but keeps that
                    // entry itself.
                    popUpTo(0) { inclusive = false }
                    // launchSingleTop stops a second profile tab from being stacked if one is
                    // already on top.
                    launchSingleTop = true
                    // restoreState = false opens the tab fresh instead of restoring state saved
                    // for it earlier.
                    restoreState = false
                }
            },
                        onRestartRequested = {
                // Reset the stored profile and send the user back through registration
                AppPreferences.saveUserProfile(UserProfile())
                navController.navigate(TAB_PROFILE) {
                    // Same back-stack handling as onSave. The registration flag is cleared only
                    // after the navigate call, and only the stored profile is reset here.
                    popUpTo(0) { inclusive = false }
                    launchSingleTop = true
                    restoreState = false
                }
                                registrationDoneDelegate.value = false
            },
            onBack = { navController.popBackStack() }
        )

    }
}
