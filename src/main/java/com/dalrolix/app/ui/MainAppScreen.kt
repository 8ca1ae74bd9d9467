/*
 * Builds the app's root screen. MainAppScreen creates each piece of screen-wide state as a
 * remembered holder seeded from AppPreferences. It runs timed effects for the splash, toasts, user
 * messages, appearance reloads and permission prompts. It then passes the holders themselves, not
 * their values, down through MainAppSurface, MainAppBox and mainAppScreenContent, so every screen
 * reads and writes the same state. mainAppScreenContent picks one of two NavHosts on a shared
 * NavHostController: a registration graph until registration is done, then a main graph whose four
 * tabs share one TabRoute carrying the tab's enum name.
 */
package com.dalrolix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.dalrolix.app.R
import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.model.Client
import com.dalrolix.app.data.model.ClientFormSettings
import com.dalrolix.app.data.model.OrderFormSettings
import com.dalrolix.app.data.model.ProfileLayoutSettings
import com.dalrolix.app.platform.AppBackHandler
import com.dalrolix.app.platform.AppNotifications
import com.dalrolix.app.platform.DevicePermissionEffect
import com.dalrolix.app.platform.PlatformFeatures
import com.dalrolix.app.platform.UserMessages
import com.dalrolix.app.ui.navigation.ScreenTab
import com.dalrolix.app.ui.screens.ClientEditorTarget
import com.dalrolix.app.ui.theme.LocalAnimationsEnabled
import com.dalrolix.app.ui.theme.LocalAppLanguage
import com.dalrolix.app.ui.theme.stringSystemPresetToast
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.zIndex
import com.dalrolix.app.ui.theme.ProvideAppTitleFont
import androidx.compose.foundation.layout.padding
import androidx.navigation.compose.NavHost
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.ui.navigation.AppBottomBar
import com.dalrolix.app.ui.navigation.CreateActionChooser
import com.dalrolix.app.ui.screens.AchievementToastOverlay
import com.dalrolix.app.ui.screens.PresetAppliedToast
import com.dalrolix.app.ui.theme.AppApplyOverlay
import com.dalrolix.app.ui.theme.appBottomBarOverlayHeight
import com.dalrolix.app.ui.theme.appStatusBarsPadding
import com.dalrolix.app.ui.theme.appSystemBottomInset
import com.dalrolix.app.ui.theme.tr
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.dalrolix.app.data.model.AppPreset
import com.dalrolix.app.data.model.UserProfile
import com.dalrolix.app.ui.screens.ClientEditorScreen
import com.dalrolix.app.ui.screens.ExpensesScreen
import com.dalrolix.app.ui.screens.RegistrationScreen
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavBackStackEntry
import com.dalrolix.app.data.model.AppTheme
import com.dalrolix.app.data.model.text
import com.dalrolix.app.ui.screens.SettingsScreen
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import com.dalrolix.app.ui.screens.CallsAndClientsScreen
import com.dalrolix.app.ui.screens.OrdersScreen
import com.dalrolix.app.ui.screens.ProfileScreen

/**
 * Encodes a tab as the typed TabRoute by its enum name, so ScreenTab.ORDERS becomes
 * TabRoute("ORDERS"). tabFromRoute below reverses the mapping, and navigateToTab compares against
 * the same name string.
 */
private fun tabRoute(tab: ScreenTab) = TabRoute(tab.name)

/**
 * Reverses tabRoute. A null or unmatched name falls back to PROFILE, the main graph's start
 * destination. For example, "ORDERS" gives ScreenTab.ORDERS, while null (no entry, or an entry
 * that could not be decoded as a TabRoute) gives PROFILE.
 */
private fun tabFromRoute(routeTab: String?): ScreenTab =
    ScreenTab.entries.firstOrNull { it.name == routeTab } ?: ScreenTab.PROFILE

/**
 * Root composable. The default argument obtains MainViewModel through the lifecycle viewModel
 * factory, so the same instance survives recomposition for as long as its ViewModelStoreOwner
 * lives. The remembered holders below are read from AppPreferences only on first composition;
 * later changes reach them only through the setters and callbacks wired here.
 */
@Composable
fun MainAppScreen(viewModel: MainViewModel = viewModel { MainViewModel() }) {
    // The State object is kept as well as its delegated value, because the State itself is handed
    // down and read only where the message is drawn.
    val userMessageState = UserMessages.current.collectAsState()
    val userMessage by userMessageState
    // Theme, language and animation flags start from stored preferences. The appearance reload
    // callback later re-reads all three into these same holders.
    val currentThemeState = remember { mutableStateOf(AppPreferences.loadTheme()) }
    val currentLanguageState = remember { mutableStateOf(AppPreferences.loadLanguage()) }
    var currentLanguage by currentLanguageState
    val animationsEnabledState = remember { mutableStateOf(AppPreferences.loadAnimationsEnabled()) }
    var animationsEnabled by animationsEnabledState
    // These two work as a pair. A caller stores a pending action in pendingAppearanceApply and
    // sets appearanceLoading. The LaunchedEffect keyed on appearanceLoading then runs the action
    // once, under the overlay, and clears it.
    val appearanceLoadingState = remember { mutableStateOf(false) }
    var appearanceLoading by appearanceLoadingState
    val pendingAppearanceApplyState = remember { mutableStateOf<(() -> Unit)?>(null) }
    var pendingAppearanceApply by pendingAppearanceApplyState
    val userProfileState = remember { mutableStateOf(AppPreferences.loadUserProfile()) }
    val orderFormSettingsState = remember { mutableStateOf(AppPreferences.loadOrderFormSettings()) }
    val clientFormSettingsState = remember { mutableStateOf(AppPreferences.loadClientFormSettings()) }
    val profileLayoutSettingsState = remember { mutableStateOf(AppPreferences.loadProfileLayoutSettings()) }
    val currentPresetState = remember { mutableStateOf(AppPreferences.loadPreset()) }
    // showCreateChooser is only read through this delegate. Writes go through the State object,
    // which is passed to the bottom bar, chooser and settings helpers.
    val showCreateChooserState = remember { mutableStateOf(false) }
    val showCreateChooser by showCreateChooserState
    val showVerifiedToastState = remember { mutableStateOf(false) }
    var showVerifiedToast by showVerifiedToastState
    // Token counters drive the toast hide timers. Each increment changes the key of its
    // LaunchedEffect, which cancels the pending hide and starts a fresh delay. The value 0 is
    // reserved for "never shown", so the effect does nothing on first composition.
    val verifiedToastTokenState = remember { mutableIntStateOf(0) }
    val verifiedToastToken by verifiedToastTokenState
    val showPresetToastState = remember { mutableStateOf(false) }
    var showPresetToast by showPresetToastState
    val presetToastTokenState = remember { mutableIntStateOf(0) }
    val presetToastToken by presetToastTokenState
    val presetToastNameState = remember { mutableStateOf("") }
    // The splash starts visible and the main content starts uncomposed. The Unit-keyed startup
    // effect flips both, in a fixed order.
    val splashVisibleState = remember { mutableStateOf(true) }
    var splashVisible by splashVisibleState
    val composeMainContentState = remember { mutableStateOf(false) }
    var composeMainContent by composeMainContentState
    // Chooses which NavHost mainAppScreenContent builds. The registration route sets it to true
    // after saving everything the user entered.
    val registrationDoneState = remember { mutableStateOf(AppPreferences.isRegistrationComplete()) }
    val registrationDone by registrationDoneState
    // Plain local state, not passed down. Once set to true, DevicePermissionEffect enters
    // composition. Nothing in this function sets it back to false, so later triggers have no
    // further effect.
    var requestDevicePermissions by remember { mutableStateOf(false) }

    // One controller serves both NavHosts. When registration completes, the main NavHost replaces
    // the registration one on the same controller.
    val navController: NavHostController = rememberNavController()
    // The gate is remembered so that every navigation callback consults the same instance. The
    // profile editor opens only when its tryOpen returns true.
    val navGate = remember { NavigationGate() }
    // Per-tab reselect counters. A missing key is read as 0 by every tab screen. Because this is a
    // snapshot map, a change to one tab's entry recomposes the readers of that entry.
    val tabReselectTicks = remember { mutableStateMapOf<ScreenTab, Int>() }

    // While any toast or the chooser is visible, Back closes the topmost of them instead of
    // navigating.
    AppBackHandler(
        enabled = showVerifiedToast || showPresetToast || showCreateChooser,
    ) {
        dismissOverlays(showVerifiedToastState, showPresetToastState, showCreateChooserState)
    }

    // Keyed on the message itself, so a new message cancels the previous 2.2 s timer and starts
    // its own. A message equal to the current one is not a new key and does not restart the timer.
    // A null message starts nothing.
    LaunchedEffect(userMessage) {
        if (userMessage == null) return@LaunchedEffect
        delay(2200)
        UserMessages.dismiss()
    }

    // Example: a badge tap bumps the token from 0 to 1 and the toast hides 2.8 s later. A second
    // tap 2 s in bumps it to 2, cancels that wait and hides the toast 2.8 s after the second tap.
    LaunchedEffect(verifiedToastToken) {
        if (verifiedToastToken == 0) return@LaunchedEffect
        delay(2800)
        showVerifiedToast = false
    }

    // Same pattern as the verified toast, with a 3.2 s hold. The preset change handler in
    // mainTabEntry bumps the token on each preset change.
    LaunchedEffect(presetToastToken) {
        if (presetToastToken == 0) return@LaunchedEffect
        delay(3200)
        showPresetToast = false
    }

    // Once the splash is gone, the order and client counts are checked for achievements each time
    // either list changes, for as long as this effect runs.
    LaunchedEffect(splashVisible) {
        // Runs again when splashVisible changes. While the splash is up it returns at once, so
        // collection starts only on the change to false.
        if (splashVisible) return@LaunchedEffect
        // combine calls countOrdersAndClients only after both flows have emitted at least once,
        // then again on every later emission of either. collect suspends here, so this effect
        // keeps collecting until it is cancelled.
        combine(viewModel.orders, viewModel.clients, ::countOrdersAndClients).collect(AchievementNotifier)
    }

    // currentBackStackEntryAsState recomposes this function on every navigation. Decoding a
    // non-tab entry as TabRoute may fail, and runCatching turns any such failure into null, which
    // tabFromRoute maps to PROFILE. So while a non-tab destination is on top, currentTab can read
    // as PROFILE.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentTab = tabFromRoute(runCatching { backStackEntry?.toRoute<TabRoute>()?.tab }.getOrNull())

    // Result handling is delegated to onDevicePermissionResult with the view model. The effect
    // stays composed for as long as the flag is true.
    if (requestDevicePermissions) {
        DevicePermissionEffect { granted -> onDevicePermissionResult(viewModel, granted) }
    }

    // Two steps. After 16 ms the main content is composed behind the splash, so the first frame
    // shows only the splash. The remaining wait makes the total roughly splashDurationMs. For
    // example, with 1200 the second delay is 1184 ms. A duration below 16 is clamped to 0, so the
    // splash hides right after the content is composed.
    LaunchedEffect(Unit) {
        delay(16)
        composeMainContent = true
        val splashDuration = PlatformFeatures.splashDurationMs
        delay((splashDuration - 16L).coerceAtLeast(0L))
        splashVisible = false
    }

    // Keyed on Unit, so this runs once for the composition's lifetime, alongside the splash timer
    // rather than after it.
    LaunchedEffect(Unit) {
        // The warmup is cancelled after 2 s. A timeout returns null, which is ignored, so startup
        // never waits on it.
        withTimeoutOrNull(2_000L) { warmUpModel(viewModel) }
    }

    // Keyed on both flags, so it starts either when the splash hides for an already-registered
    // user or when registration finishes after the splash. A change to either key during the 400
    // ms delay cancels the pending work.
    LaunchedEffect(splashVisible, registrationDone) {
        if (!splashVisible && registrationDone) {
            // Уведомления — после задержки. Контакты — только если это разрешено конфигом
            // или пользователь на вкладке звонков и клиентов (см. LaunchedEffect ниже).
            delay(400)
            AppNotifications.init()
            if (PlatformFeatures.promptContactsOnLaunch) {
                requestDevicePermissions = true
            }
        }
    }

    // Runs on every tab change. Because requestDevicePermissions is never reset here, the first
    // visit to CALLS_AND_CLIENTS triggers the request and later visits change nothing.
    LaunchedEffect(currentTab) {
        if (currentTab == ScreenTab.CALLS_AND_CLIENTS && !PlatformFeatures.promptContactsOnLaunch) {
            requestDevicePermissions = true
        }
    }

    // Remembered on navController so the lambda instance stays the same across recompositions and
    // children receive a stable parameter. The gate and controller are captured here rather than
    // being passed by callers.
    val openCreateOrder = remember(navController) {
        { phone: String, name: String ->
            onCreateOrderRequest(navGate, navController, phone, name)
        }
    }

    // Opens the order form prefilled with the client's phone and name.
    val onCreateOrderForClient = remember(openCreateOrder) {
        { client: Client -> onClientSelected(openCreateOrder, client) }
    }

    // Children pass only an order id. The gate and controller are supplied here, as with the other
    // remembered navigation callbacks.
    val onOrderClick = remember(navController) {
        { orderId: String -> onOrderSelected(navGate, navController, orderId) }
    }

    // Same pattern: the target describes which client editor to open, and onClientEditorOpen
    // performs the navigation through the gate.
    val onOpenClientEditor = remember(navController) {
        { target: ClientEditorTarget -> onClientEditorOpen(navGate, navController, target) }
    }

    // Sequence: the overlay is already visible once the flag is true. After 180 ms the pending
    // action runs and is cleared, and after a further 820 ms the overlay is hidden, about 1 s in
    // total. Setting the flag to true while it is already true is not a key change, so a second
    // request does not restart a running sequence.
    LaunchedEffect(appearanceLoading) {
        if (!appearanceLoading) return@LaunchedEffect
        delay(180)
        pendingAppearanceApply?.invoke()
        pendingAppearanceApply = null
        delay(820)
        appearanceLoading = false
    }

    // The reload re-reads the stored appearance under the overlay.
    val onAppearanceReload = remember {
        {
            // Both holders and this block are captured once, with no remember keys, which works
            // because the holders keep their identity for the composition's lifetime. The block
            // re-reads preferences each time it runs, so it picks up whatever the settings screens
            // stored.
            onAppearanceApplyRequested(appearanceLoadingState, pendingAppearanceApplyState) {
                currentThemeState.value = AppPreferences.loadTheme()
                currentLanguage = AppPreferences.loadLanguage()
                animationsEnabled = AppPreferences.loadAnimationsEnabled()
            }
        }
    }

    // Each settings callback forwards the new value together with its holder to a helper. Keyless
    // remember is enough because the captured holders never change identity.
    val onOrderFormSettingsChange = remember {
        { settings: OrderFormSettings ->
            onOrderFormSettingsChanged(orderFormSettingsState, settings)
        }
    }

    val onClientFormSettingsChange = remember {
        { settings: ClientFormSettings ->
            onClientFormSettingsChanged(clientFormSettingsState, settings)
        }
    }

    // This helper also receives the chooser holder, so a layout change can affect the create
    // chooser as well as the stored layout.
    val onProfileLayoutSettingsChange = remember {
        { settings: ProfileLayoutSettings ->
            onProfileLayoutSettingsChanged(profileLayoutSettingsState, showCreateChooserState, settings)
        }
    }

    // Reading currentLanguage and animationsEnabled here makes MainAppScreen recompose when they
    // change. The new values then reach every descendant that reads LocalAppLanguage or
    // LocalAnimationsEnabled.
    CompositionLocalProvider(
        LocalAppLanguage provides currentLanguage,
        LocalAnimationsEnabled provides animationsEnabled,
    ) {
        // Holders are passed rather than values, so children read them where they are used, and
        // writes made by deeper screens land in the state owned here.
        MainAppThemedContent(
            splashVisible = splashVisibleState,
            registrationDone = registrationDoneState,
            currentTheme = currentThemeState,
            composeMainContent = composeMainContentState,
            navController = navController,
            viewModel = viewModel,
            currentLanguage = currentLanguageState,
            onOrderFormSettingsChange = onOrderFormSettingsChange,
            onClientFormSettingsChange = onClientFormSettingsChange,
            userProfile = userProfileState,
            orderFormSettings = orderFormSettingsState,
            clientFormSettings = clientFormSettingsState,
            currentPreset = currentPresetState,
            onOrderClick = onOrderClick,
            onOpenClientEditor = onOpenClientEditor,
            navGate = navGate,
            onCreateOrderForClient = onCreateOrderForClient,
            currentTab = currentTab,
            openCreateOrder = openCreateOrder,
            tabReselectTicks = tabReselectTicks,
            onAppearanceReload = onAppearanceReload,
            onProfileLayoutSettingsChange = onProfileLayoutSettingsChange,
            profileLayoutSettings = profileLayoutSettingsState,
            showVerifiedToast = showVerifiedToastState,
            verifiedToastToken = verifiedToastTokenState,
            animationsEnabled = animationsEnabledState,
            presetToastName = presetToastNameState,
            showPresetToast = showPresetToastState,
            presetToastToken = presetToastTokenState,
            showCreateChooser = showCreateChooserState,
            userMessage = userMessageState,
            appearanceLoading = appearanceLoadingState,
        )
    }
}

/**
 * Fills the window with a Surface in the theme's background colour and forwards every parameter
 * unchanged to MainAppBox.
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
    currentTheme: MutableState<AppTheme>,
    animationsEnabled: MutableState<Boolean>,
    presetToastName: MutableState<String>,
    showPresetToast: MutableState<Boolean>,
    presetToastToken: MutableIntState,
    showCreateChooser: MutableState<Boolean>,
    userMessage: State<String?>,
    appearanceLoading: MutableState<Boolean>,
) {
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
 * Stacks the splash and the main content in one full-size Box. Between the 16 ms step and the end
 * of the splash timer, both are composed at the same time.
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
    currentTheme: MutableState<AppTheme>,
    animationsEnabled: MutableState<Boolean>,
    presetToastName: MutableState<String>,
    showPresetToast: MutableState<Boolean>,
    presetToastToken: MutableIntState,
    showCreateChooser: MutableState<Boolean>,
    userMessage: State<String?>,
    appearanceLoading: MutableState<Boolean>,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // The splash is drawn above the main content while it is visible
        if (splashVisible.value) {
            // The splash is declared before the content, and later Box children normally draw over
            // earlier ones, so zIndex 24 is what keeps it on top while the content composes
            // underneath.
            DeloviSplashScreen(modifier = Modifier.fillMaxSize().zIndex(24f))
        }
        // The content stays composed once the flag is true. Removing the splash only drops the
        // splash branch above.
        if (composeMainContent.value) {
            ProvideAppTitleFont {
                // mainAppScreenContent only builds a composable lambda, and the trailing ()
                // invokes it here inside ProvideAppTitleFont. A fresh lambda is built on each
                // recomposition of MainAppBox.
                mainAppScreenContent(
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
                )()
            }
        }
    }
}

/**
 * Not composable itself: it returns the composable body that MainAppBox invokes.
 * registrationDone.value is read inside that body, so switching the flag swaps the registration
 * NavHost for the main one. Before the switch only the registration graph exists; after it, the
 * main graph starts at the PROFILE tab with the bottom bar and overlays stacked above.
 */
internal fun mainAppScreenContent(
    navController: NavHostController,
    viewModel: MainViewModel,
    registrationDone: MutableState<Boolean>,
    currentLanguage: MutableState<AppLanguage>,
    splashVisible: MutableState<Boolean>,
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
    currentTheme: MutableState<AppTheme>,
    animationsEnabled: MutableState<Boolean>,
    presetToastName: MutableState<String>,
    showPresetToast: MutableState<Boolean>,
    presetToastToken: MutableIntState,
    showCreateChooser: MutableState<Boolean>,
    userMessage: State<String?>,
    appearanceLoading: MutableState<Boolean>,
): @Composable () -> Unit = {
            if (!registrationDone.value) {
                // Has a single destination, so RegistrationRoute is both the start destination and
                // the only reachable screen until registration is done.
                NavHost(
                    navController = navController,
                    startDestination = RegistrationRoute,
                    modifier = Modifier.fillMaxSize()
                ) {
                    // The parameters named Delegate are the MutableState holders themselves. The
                    // registration screen writes through them, which is how its results reach the
                    // main graph.
                    addRegistrationRoute(
                        viewModel = viewModel,
                        userProfileDelegate = userProfile,
                        orderFormSettingsDelegate = orderFormSettings,
                        clientFormSettingsDelegate = clientFormSettings,
                        currentPresetDelegate = currentPreset,
                        registrationDoneDelegate = registrationDone,
                        currentLanguageDelegate = currentLanguage,
                        splashVisibleDelegate = splashVisible,
                        onOrderFormSettingsChange = onOrderFormSettingsChange,
                        onClientFormSettingsChange = onClientFormSettingsChange
                    )
                }
            } else {
                // Status-bar padding is applied to the whole stack, so the NavHost, the bottom bar
                // and every overlay below share the same top inset.
                Box(
                    Modifier
                        .fillMaxSize()
                        .appStatusBarsPadding()
                ) {
                    // Starts at the PROFILE tab, which navigateToTab also uses as its popUpTo
                    // anchor.
                    NavHost(
                        navController = navController,
                        startDestination = tabRoute(ScreenTab.PROFILE),
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // Every holder and callback the main destinations need is registered once
                        // here. Destinations read the holders when they compose, not when the
                        // graph is built.
                        addMainRoutes(
                            viewModel = viewModel,
                            tabReselectTicks = tabReselectTicks,
                            onOrderClick = onOrderClick,
                            onOpenClientEditor = onOpenClientEditor,
                            onAppearanceReload = onAppearanceReload,
                            navGate = navGate,
                            navController = navController,
                            currentLanguageDelegate = currentLanguage,
                            profileLayoutSettingsDelegate = profileLayoutSettings,
                            userProfileDelegate = userProfile,
                            orderFormSettingsDelegate = orderFormSettings,
                            clientFormSettingsDelegate = clientFormSettings,
                            currentPresetDelegate = currentPreset,
                            currentThemeDelegate = currentTheme,
                            animationsEnabledDelegate = animationsEnabled,
                            presetToastNameDelegate = presetToastName,
                            showPresetToastDelegate = showPresetToast,
                            presetToastTokenDelegate = presetToastToken,
                            onOrderFormSettingsChange = onOrderFormSettingsChange,
                            onClientFormSettingsChange = onClientFormSettingsChange,
                            onProfileLayoutSettingsChange = onProfileLayoutSettingsChange,
                            showVerifiedToastDelegate = showVerifiedToast,
                            verifiedToastTokenDelegate = verifiedToastToken,
                            onCreateOrderForClient = onCreateOrderForClient,
                            registrationDoneDelegate = registrationDone
                        )
                    }

                    // Aligned to the bottom and laid over the NavHost, so it takes no layout space
                    // from the tab content. Every tab tap goes through selectTab together
                    // with the shared tabReselectTicks map.
                    AppBottomBar(
                        selectedTab = currentTab,
                        language = currentLanguage.value,
                        onTabSelected = { tab -> selectTab(navController, tabReselectTicks, tab) },
                        onCreateClick = {
                            handleCreateClick(
                                currentTab = currentTab,
                                onOpenClientEditor = onOpenClientEditor,
                                openCreateOrder = openCreateOrder,
                                profileLayoutSettingsState = profileLayoutSettings,
                                showCreateChooserState = showCreateChooser
                            )
                        },
                        modifier = Modifier.align(Alignment.BottomCenter)
                    )

                    // The chooser is only shown when cash movement is enabled in the profile layout
                    CreateActionChooser(
                        visible = showCreateChooser.value && profileLayoutSettings.value.cashMovement,
                        onDismiss = { hideCreateChooser(showCreateChooser) },
                        onCreateOrder = { createOrderFromChooser(openCreateOrder, showCreateChooser) },
                        onCreateClient = { openClientEditorFromChooser(onOpenClientEditor, showCreateChooser) },
                        onCashMovement = { navigateToExpenses(navGate, navController, showCreateChooser) }
                    )

                    // Visibility comes only from the holder. Hiding happens either through
                    // onDismiss or through the token-keyed timer in MainAppScreen.
                    AchievementToastOverlay(
                        visible = showVerifiedToast.value,
                        onDismiss = { hideVerifiedToast(showVerifiedToast) }
                    )
                    // The name is set by the preset change handler before visibility is switched
                    // on, so the toast never shows a stale name from that handler.
                    PresetAppliedToast(
                        visible = showPresetToast.value,
                        name = presetToastName.value,
                        onDismiss = { hidePresetToast(showPresetToast) }
                    )
                    // Nothing is drawn while the message is null. The bottom padding lifts the
                    // message above the bar: bar overlay height, plus system bottom inset, plus 8
                    // dp. For example, 80 dp + 24 dp + 8 dp gives 112 dp.
                    userMessage.value?.let { message ->
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(bottom = appBottomBarOverlayHeight + appSystemBottomInset() + 8.dp),
                            contentAlignment = Alignment.BottomCenter
                        ) {
                            Surface(
                                modifier = Modifier.padding(horizontal = 20.dp),
                                color = MaterialTheme.colorScheme.surface,
                                shape = MaterialTheme.shapes.large
                            ) {
                                MessageText(message)
                            }
                        }
                    }
                    // appearanceLoading.value is read here, so the overlay shows as soon as the
                    // flag is set, before the 180 ms step runs the pending change underneath it.
                    // Title and subtitle are resolved per language through tr.
                    AppApplyOverlay(
                        visible = appearanceLoading.value,
                        title = tr("Применяем настройки", "Applying settings", "正在应用设置"),
                        subtitle = tr("Подождите, интерфейс обновляется", "Please wait while the interface updates", "请稍候，界面正在更新")
                    )
                }
            }
}

/**
 * Registers the registration destination. Its onEnter handler is the only shown place where
 * registrationDone becomes true.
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
        // Both values are read inside the destination's composable, so it recomposes when the
        // language changes or the splash hides.
        val currentLanguage = currentLanguageDelegate.value
        val splashVisible = splashVisibleDelegate.value
        // The registration screen is already composed at the 16 ms step while the splash still
        // covers it, and showBackground follows splashVisible. registrationDone is set last in
        // onEnter because that write replaces this NavHost. The profile, both form settings and
        // the preset are all saved and the sync is started before the screen goes away.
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
 * Registers six typed destinations. All four tabs share the single TabRoute destination and are
 * told apart only by its tab argument, while the create order, client editor, order detail,
 * expenses and profile editor screens each have their own route.
 */
private fun NavGraphBuilder.addMainRoutes(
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
    onCreateOrderForClient: (Client) -> Unit,
    registrationDoneDelegate: MutableState<Boolean>
) {
    // ── Tab: Dashboard / Orders ───────────────────────────────────
    composable<TabRoute> {
        // this is the destination's AnimatedContentScope and it is the NavBackStackEntry, both
        // forwarded so the entry can decode its own route.
        mainTabEntry(
            viewModel = viewModel,
            tabReselectTicks = tabReselectTicks,
            onOrderClick = onOrderClick,
            onOpenClientEditor = onOpenClientEditor,
            onAppearanceReload = onAppearanceReload,
            navGate = navGate,
            navController = navController,
            onOrderFormSettingsChange = onOrderFormSettingsChange,
            onClientFormSettingsChange = onClientFormSettingsChange,
            onProfileLayoutSettingsChange = onProfileLayoutSettingsChange,
            currentLanguageDelegate = currentLanguageDelegate,
            profileLayoutSettingsDelegate = profileLayoutSettingsDelegate,
            userProfileDelegate = userProfileDelegate,
            orderFormSettingsDelegate = orderFormSettingsDelegate,
            showVerifiedToastDelegate = showVerifiedToastDelegate,
            verifiedToastTokenDelegate = verifiedToastTokenDelegate,
            currentThemeDelegate = currentThemeDelegate,
            animationsEnabledDelegate = animationsEnabledDelegate,
            clientFormSettingsDelegate = clientFormSettingsDelegate,
            currentPresetDelegate = currentPresetDelegate,
            presetToastNameDelegate = presetToastNameDelegate,
            showPresetToastDelegate = showPresetToastDelegate,
            presetToastTokenDelegate = presetToastTokenDelegate,
            animatedScope = this,
            backStackEntry = it
        )
    }

    // ── Create Order ──────────────────────────────────────────────
    composable<CreateOrderRoute> {
        // Only the order form settings holder is passed in. Orders and clients are collected
        // inside the entry from the view model.
        createOrderDialogEntry(viewModel, navController, orderFormSettingsDelegate, this, it)
    }

    // ── Client Editor ──────────────────────────────────────────────
    composable<ClientEditorRoute> {
        // This is the only shown destination that receives onCreateOrderForClient, which opens the
        // order form prefilled from a client.
        clientEditorDialog(viewModel, navController, clientFormSettingsDelegate, onCreateOrderForClient, it)
    }

    // ── Order Detail ──────────────────────────────────────────────
    composable<OrderDetailRoute> {
        orderDetailDestination(viewModel, navController, currentLanguageDelegate, orderFormSettingsDelegate, this, it)
    }

    // ── Expenses ──────────────────────────────────────────────────
    composable<ExpensesRoute> {
        expensesDestination(viewModel, navController, this, it)
    }

    // ── Profile editor ───────────────────────────────────────────────
    composable<ProfileEditorRoute> {
        // The only main-graph destination handed the registrationDone holder, so it can write the
        // flag that chooses between the two NavHosts.
        ProfileEditorDialog(navController, userProfileDelegate, currentLanguageDelegate, registrationDoneDelegate, this, it)
    }
}

/**
 * Decodes which tab this entry stands for and composes that tab's screen. Each screen gets its own
 * reselect counter, defaulting to 0 when that tab has never been reselected.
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
    // No runCatching here, because this function runs only for TabRoute entries. An unknown tab
    // name still maps to PROFILE.
    val tab = tabFromRoute(backStackEntry.toRoute<TabRoute>().tab)
    when (tab) {
        ScreenTab.ORDERS -> OrdersTab(
            viewModel = viewModel,
            currentLanguage = languageOf(currentLanguageDelegate),
            reselectTick = tabReselectTicks[ScreenTab.ORDERS] ?: 0,
            onOrderClick = onOrderClick
        )

        // The calls list depends on the profile layout's activity flag. Clients and counts come
        // from view model flows collected in ContactsTab.
        ScreenTab.CALLS_AND_CLIENTS -> ContactsTab(
            viewModel = viewModel,
            currentLanguage = languageOf(currentLanguageDelegate),
            showCalls = profileLayoutSettingsOf(profileLayoutSettingsDelegate).activity,
            reselectTick = tabReselectTicks[ScreenTab.CALLS_AND_CLIENTS] ?: 0,
            onOpenClientEditor = onOpenClientEditor
        )

        // A badge tap sets the toast visible and then bumps the token by one, for example from 3
        // to 4. The change of key restarts the 2.8 s hide timer in MainAppScreen, even if the
        // toast was already showing.
        ScreenTab.PROFILE -> ProfileTab(
            viewModel = viewModel,
            userProfile = userProfileOf(userProfileDelegate),
            layoutSettings = profileLayoutSettingsOf(profileLayoutSettingsDelegate),
            orderFormSettings = orderFormSettingsOf(orderFormSettingsDelegate),
            reselectTick = tabReselectTicks[ScreenTab.PROFILE] ?: 0,
            onVerifiedBadgeClick = {
                setShowVerifiedToast(showVerifiedToastDelegate, true)
                setVerifiedToastToken(verifiedToastTokenDelegate, verifiedToastTokenOf(verifiedToastTokenDelegate) + 1)
            }
        )

        // Theme, language and animation changes go to holder setters, so their new values are read
        // on the next recomposition. A preset change runs in a fixed order: the preset is applied
        // to the current order and client settings in the current language, the preset is saved
        // and set, the view model's data is cleared, and the preset toast's name, visibility and
        // token are updated in that order.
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
 * Opens the create order screen in a full-width Dialog over the current destination. Dismissing it
 * pops CreateOrderRoute inclusively without saving its state, so reopening starts a fresh form.
 */
@Composable
private fun createOrderDialogEntry(
    viewModel: MainViewModel,
    navController: NavHostController,
    orderFormSettingsDelegate: MutableState<OrderFormSettings>,
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Decodes the route arguments from this entry. They are passed to the dialog content as args.
    val createOrderArgs = backStackEntry.toRoute<CreateOrderRoute>()
    val orders = viewModel.orders.collectAsState()
    val clients = viewModel.clients.collectAsState()

    // Гасимо usePlatformDefaultWidth.
    Dialog(
        onDismissRequest = { navController.popBackStack<CreateOrderRoute>(inclusive = true, saveState = false) },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The collected State objects are passed on unread, so only the dialog content recomposes
        // when orders or clients change.
        createOrderDialogContent(
            args = createOrderArgs,
            navController = navController,
            viewModel = viewModel,
            clientsState = clients,
            ordersState = orders,
            orderFormSettingsState = orderFormSettingsDelegate
        )
    }
}

/**
 * Draws one user message in the theme's onSurface colour, padded 16 dp horizontally and 12 dp
 * vertically at 14 sp.
 */
@Composable
private fun MessageText(message: String) {
    Text(
        text = message,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 14.sp
    )
}

/**
 * Switches to a tab, or reports a reselect. If the current entry decodes to the same tab name,
 * only onReselect runs and the stack is untouched. Otherwise the stack is popped back to the
 * PROFILE tab, which is kept, before navigating. For example, Profile → Orders followed by a tap
 * on Settings leaves Profile → Settings. A tap on Profile from there pops Settings, and
 * launchSingleTop stops a second Profile entry from being pushed.
 */
internal fun navigateToTab(navController: NavHostController, tab: ScreenTab, onReselect: () -> Unit = {}) {
    // The current destination may not be a tab route; treat a failed decode as "no tab".
    val currentTab = runCatching {
        navController.currentBackStackEntry?.toRoute<TabRoute>()?.tab
    }.getOrNull()
    if (currentTab == tab.name) {
        onReselect()
        return
    }
    navController.navigate(tabRoute(tab)) {
        popUpTo(tabRoute(ScreenTab.PROFILE)) { inclusive = false }
        launchSingleTop = true
    }
}

/**
 * Collects orders from the view model and hands the screen the full list. Item clicks are narrowed
 * to the order id before they reach onOrderClick.
 */
@Composable
private fun OrdersTab(
    viewModel: MainViewModel,
    currentLanguage: AppLanguage,
    reselectTick: Int,
    onOrderClick: (String) -> Unit
) {
    val orders by viewModel.orders.collectAsState()
    OrdersScreen(
        orders = orders,
        currentLanguage = currentLanguage,
        reselectTick = reselectTick,
        onOrderClick = { onOrderClick(it.id) }
    )
}

/**
 * Collects four view model flows, so a change to any of them recomposes the calls and clients
 * screen with the latest values.
 */
@Composable
private fun ContactsTab(
    viewModel: MainViewModel,
    currentLanguage: AppLanguage,
    showCalls: Boolean,
    reselectTick: Int,
    onOpenClientEditor: (ClientEditorTarget) -> Unit
) {
    val callLogs by viewModel.callLogs.collectAsState()
    val clients by viewModel.clients.collectAsState()
    val clientOrderCounts by viewModel.clientOrderCounts.collectAsState()
    val clientPhoneNameMap by viewModel.clientPhoneNameMap.collectAsState()
    CallsAndClientsScreen(
        callLogs = callLogs,
        clients = clients,
        clientOrderCounts = clientOrderCounts,
        clientPhoneNameMap = clientPhoneNameMap,
        currentLanguage = currentLanguage,
        showCalls = showCalls,
        reselectTick = reselectTick,
        onOpenClientEditor = onOpenClientEditor
    )
}

/**
 * Collects orders, call logs, clients and expenses for the profile screen. Profile, layout and
 * order form settings arrive as plain values already read from the holders by mainTabEntry.
 */
@Composable
private fun ProfileTab(
    viewModel: MainViewModel,
    userProfile: UserProfile,
    layoutSettings: ProfileLayoutSettings,
    orderFormSettings: OrderFormSettings,
    reselectTick: Int,
    onVerifiedBadgeClick: () -> Unit
) {
    val orders by viewModel.orders.collectAsState()
    val callLogs by viewModel.callLogs.collectAsState()
    val clients by viewModel.clients.collectAsState()
    val expenses by viewModel.expenses.collectAsState()
    ProfileScreen(
        orders = orders,
        callLogs = callLogs,
        clients = clients,
        expenses = expenses,
        userProfile = userProfile,
        layoutSettings = layoutSettings,
        orderFormSettings = orderFormSettings,
        reselectTick = reselectTick,
        onVerifiedBadgeClick = onVerifiedBadgeClick
    )
}
