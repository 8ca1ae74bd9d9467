package com.dalrolix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.navigation.NavHostController
import com.dalrolix.app.ui.navigation.ScreenTab
import com.dalrolix.app.ui.theme.ProvideAppTitleFont

/**
 * This is the root container for the app screen and owns no state itself. Every flag and setting
 * arrives as a MutableState from the caller, so children can write changes back. Those changes are
 * then seen by all readers of the same object.
 */
@Composable
internal fun MainAppSurface(
    splashVisible: MutableState<Boolean>,
    composeMainContent: MutableState<Boolean>,
    navController: NavHostController,
    viewModel: MainViewModel,
    registrationDone: MutableState<Boolean>,
    currentLanguage: MutableState<AppLanguage>,
    onOrderFormSettingsChange: (OrderFormSettings) -> Unit,
    onClientFormSettingsChange: (ClientFormSettings) -> Unit,
    userProfile: MutableState<UserProfile?>,
    orderFormSettings: MutableState<OrderFormSettings?>,
    clientFormSettings: MutableState<ClientFormSettings?>,
    currentPreset: MutableState<AppAppearancePreset?>,
    onOrderClick: (Order) -> Unit,
    onOpenClientEditor: (Client?) -> Unit,
    navGate: NavigationGate,
    onCreateOrderForClient: (Client) -> Unit,
    currentTab: ScreenTab,
    openCreateOrder: (Long?, Boolean) -> Unit,
    tabReselectTicks: SnapshotStateMap<ScreenTab, Long>,
    onAppearanceReload: (Boolean) -> Unit,
    onProfileLayoutSettingsChange: (ProfileLayoutSettings) -> Unit,
    profileLayoutSettings: MutableState<ProfileLayoutSettings>,
    showVerifiedToast: MutableState<Boolean>,
    verifiedToastToken: MutableIntState,
    currentTheme: MutableState<AppTheme>,
    animationsEnabled: MutableState<Boolean>,
    presetToastName: MutableState<String?>,
    showPresetToast: MutableState<Boolean>,
    presetToastToken: MutableIntState,
    showCreateChooser: MutableState<Boolean>,
    userMessage: State<String?>,
    appearanceLoading: MutableState<Boolean>,
) {
    // Surface sets the background and the matching content colour for everything below it.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        MainAppBox(
            splashVisible = splashVisible,
            composeMainContent = composeMainContent,
            navController = navController,
            viewModel = viewModel,
            registrationDone = registrationDone,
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
            currentTheme = currentTheme,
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

/**
 * This stacks the splash over the main content. Each layer is composed only while its flag is
 * true.
 */
@Composable
internal fun MainAppBox(
    splashVisible: MutableState<Boolean>,
    composeMainContent: MutableState<Boolean>,
    navController: NavHostController,
    viewModel: MainViewModel,
    registrationDone: MutableState<Boolean>,
    currentLanguage: MutableState<AppLanguage>,
    onOrderFormSettingsChange: (OrderFormSettings) -> Unit,
    onClientFormSettingsChange: (ClientFormSettings) -> Unit,
    userProfile: MutableState<UserProfile?>,
    orderFormSettings: MutableState<OrderFormSettings?>,
    clientFormSettings: MutableState<ClientFormSettings?>,
    currentPreset: MutableState<AppAppearancePreset?>,
    onOrderClick: (Order) -> Unit,
    onOpenClientEditor: (Client?) -> Unit,
    navGate: NavigationGate,
    onCreateOrderForClient: (Client) -> Unit,
    currentTab: ScreenTab,
    openCreateOrder: (Long?, Boolean) -> Unit,
    tabReselectTicks: SnapshotStateMap<ScreenTab, Long>,
    onAppearanceReload: (Boolean) -> Unit,
    onProfileLayoutSettingsChange: (ProfileLayoutSettings) -> Unit,
    profileLayoutSettings: MutableState<ProfileLayoutSettings>,
    showVerifiedToast: MutableState<Boolean>,
    verifiedToastToken: MutableIntState,
    currentTheme: MutableState<AppTheme>,
    animationsEnabled: MutableState<Boolean>,
    presetToastName: MutableState<String?>,
    showPresetToast: MutableState<Boolean>,
    presetToastToken: MutableIntState,
    showCreateChooser: MutableState<Boolean>,
    userMessage: State<String?>,
    appearanceLoading: MutableState<Boolean>,
) {
    // The Box paints the background itself as well. When both splashVisible and composeMainContent
    // are false, the screen still shows the theme background instead of nothing.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // The splash is drawn above the main content while it is visible
        if (splashVisible.value) {
            // A Box draws later children on top, and the splash is declared before the main
            // content. The zIndex of 24 lifts it above every sibling with a lower zIndex (the
            // default is 0). Without it, the content composed below would cover the splash.
            DeloviSplashScreen(modifier = Modifier.fillMaxSize().zIndex(24f))
        }
        // The splash and the main content are controlled by separate flags, so both can be present
        // at once. Turning this flag off removes the whole content tree from composition. Values
        // held in the passed MutableStates survive that, because the caller owns them.
        if (composeMainContent.value) {
            // Only the main content receives the title font. The splash sits outside this
            // provider.
            ProvideAppTitleFont {
                // This receives the same splashVisible state object. A write to it from inside the
                // content removes the splash from this Box on the next recomposition.
                MainAppTitleContent(
                    navController = navController,
                    viewModel = viewModel,
                    registrationDone = registrationDone,
                    currentLanguage = currentLanguage,
                    splashVisible = splashVisible,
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
                    currentTheme = currentTheme,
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
    }
}
