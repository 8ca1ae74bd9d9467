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

private fun tabRoute(tab: ScreenTab) = TabRoute(tab.name)

/**
 * Unknown or null tab names fall back to PROFILE.
 */
private fun tabFromRoute(routeTab: String?): ScreenTab =
    ScreenTab.entries.firstOrNull { it.name == routeTab } ?: ScreenTab.PROFILE

@Composable
fun MainAppScreen(viewModel: MainViewModel = viewModel { MainViewModel() }) {
    val userMessage by UserMessages.current.collectAsState()
    var currentTheme by remember { mutableStateOf(AppPreferences.loadTheme()) }
    var currentLanguage by remember { mutableStateOf(AppPreferences.loadLanguage()) }
    var animationsEnabled by remember { mutableStateOf(AppPreferences.loadAnimationsEnabled()) }
    var appearanceLoading by remember { mutableStateOf(false) }
    var pendingAppearanceApply by remember { mutableStateOf<(() -> Unit)?>(null) }
    var userProfile by remember { mutableStateOf(AppPreferences.loadUserProfile()) }
    var orderFormSettings by remember { mutableStateOf(AppPreferences.loadOrderFormSettings()) }
    var clientFormSettings by remember { mutableStateOf(AppPreferences.loadClientFormSettings()) }
    var profileLayoutSettings by remember { mutableStateOf(AppPreferences.loadProfileLayoutSettings()) }
    var currentPreset by remember { mutableStateOf(AppPreferences.loadPreset()) }
    var showCreateChooser by remember { mutableStateOf(false) }
    var showVerifiedToast by remember { mutableStateOf(false) }
    var verifiedToastToken by remember { mutableIntStateOf(0) }
    var showPresetToast by remember { mutableStateOf(false) }
    var presetToastToken by remember { mutableIntStateOf(0) }
    var presetToastName by remember { mutableStateOf("") }
    var splashVisible by remember { mutableStateOf(true) }
    var composeMainContent by remember { mutableStateOf(false) }
    var registrationDone by remember { mutableStateOf(AppPreferences.isRegistrationComplete()) }
    var requestDevicePermissions by remember { mutableStateOf(false) }

    val navController: NavHostController = rememberNavController()
    val navGate = remember { NavigationGate() }
    val tabReselectTicks = remember { mutableStateMapOf<String, Int>() }

    // While any toast or the chooser is visible, Back closes all of them at once instead of
    // navigating.
    AppBackHandler(
        enabled = showVerifiedToast || showPresetToast || showCreateChooser,
    ) {
        showVerifiedToast = false
        showPresetToast = false
        showCreateChooser = false
    }

    // Keyed on the message, so a new message restarts the 2.2 s countdown. A null message means
    // nothing is shown and nothing is dismissed.
    LaunchedEffect(userMessage) {
        if (userMessage == null) return@LaunchedEffect
        delay(2200)
        UserMessages.dismiss()
    }

    // Token 0 means the toast was never triggered. Each increment restarts the 2.8 s timer, even
    // when the toast is already showing.
    LaunchedEffect(verifiedToastToken) {
        if (verifiedToastToken == 0) return@LaunchedEffect
        delay(2800)
        showVerifiedToast = false
    }

    // Same rule as the verified toast, with a 3.2 s lifetime.
    LaunchedEffect(presetToastToken) {
        if (presetToastToken == 0) return@LaunchedEffect
        delay(3200)
        showPresetToast = false
    }

    // Once the splash is gone, both flows stay collected with their values discarded for as long
    // as this effect runs. This keeps the upstream orders and clients subscribed.
    LaunchedEffect(splashVisible) {
        if (splashVisible) return@LaunchedEffect
        combine(viewModel.orders, viewModel.clients) { _, _ -> }.collect { }
    }

    val backStackEntry by navController.currentBackStackEntryAsState()
    // toRoute is wrapped in runCatching so that an entry that cannot be read as a TabRoute yields
    // a null tab. tabFromRoute then turns that null into PROFILE instead of throwing during
    // composition.
    val currentTab = tabFromRoute(runCatching { backStackEntry?.toRoute<TabRoute>()?.tab }.getOrNull())

    // DevicePermissionEffect enters composition only after a request has been flagged, and its
    // result goes to the view model.
    if (requestDevicePermissions) {
        DevicePermissionEffect { granted -> viewModel.onPermissionResult(granted) }
    }

    // The 16 ms wait lets the splash draw once before the heavy content is composed. The remaining
    // splash time is the configured total minus those 16 ms, floored at zero. For example, 1200 ms
    // gives a further 1184 ms, and 10 ms gives 0.
    LaunchedEffect(Unit) {
        delay(16)
        composeMainContent = true
        val splashDuration = PlatformFeatures.splashDurationMs
        delay((splashDuration - 16L).coerceAtLeast(0L))
        splashVisible = false
    }

    LaunchedEffect(Unit) {
        // The refresh is cancelled after 2 s. A timeout returns null, which is ignored, so startup
        // never waits on it.
        withTimeoutOrNull(2_000L) { viewModel.refresh() }
    }

    // This runs only after the splash has ended and registration is done. The 400 ms delay keeps
    // notification setup and the contacts prompt out of the first frames of the main screen.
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

    // When contacts are not requested at launch, entering the calls and clients tab is what
    // triggers the permission request.
    LaunchedEffect(currentTab) {
        if (currentTab == ScreenTab.CALLS_AND_CLIENTS && !PlatformFeatures.promptContactsOnLaunch) {
            requestDevicePermissions = true
        }
    }

    // An empty profile skips the chooser and goes straight to the orders tab. Otherwise only the
    // chooser is shown.
    fun openCreateChooser() {
        showCreateChooser = !isProfileEmpty(userProfile)
        if (!showCreateChooser) {
            if (navGate.allow()) {
                navController.navigate(TabRoute(ScreenTab.ORDERS.name, selectionKey = newClickKey("orders")))
            }
        }
    }

    val openCreateOrder = remember(navController) {
        { clientKey: String?, orderKey: String? ->
            if (navGate.allow(200)) {
                navController.navigate(
                    TabRoute(
                        ScreenTab.ORDERS.name,
                        prefillClientKey = clientKey,
                        selectionKey = newClickKey("profile"),
                        composeEditOrderKey = orderKey,
                    ),
                )
            }
        }
    }

    // Opens the order form prefilled with the client's key, with no order to edit.
    val onCreateOrderForClient = remember(openCreateOrder) {
        { client: Client -> openCreateOrder(client.clientKey(), null) }
    }

    val onOrderClick = remember(navController) {
        { orderId: String ->
            if (navGate.allow(280)) {
                navController.navigate(OrderDetailRoute(orderId = orderId)) {
                    launchSingleTop = true
                }
            }
        }
    }

    val onOpenClientEditor = remember(navController) {
        { target: ClientEditorTarget ->
            if (navGate.allow()) {
                navController.navigate(ClientEditorRoute(target.toSerialized())) { launchSingleTop = true }
            }
        }
    }

    // The overlay is visible for 180 ms before the new appearance is applied, then stays up
    // another 820 ms, about 1000 ms in all. The effect is keyed on appearanceLoading, so a reload
    // requested while it is already true does not restart this sequence.
    LaunchedEffect(appearanceLoading) {
        if (!appearanceLoading) return@LaunchedEffect
        delay(180)
        pendingAppearanceApply?.invoke()
        pendingAppearanceApply = null
        delay(820)
        appearanceLoading = false
    }

    val onAppearanceReload = remember {
        { apply: () -> Unit ->
            pendingAppearanceApply = apply
            appearanceLoading = true
        }
    }

    val onOrderFormSettingsChange = remember {
        { settings: OrderFormSettings ->
            orderFormSettings = settings
        }
    }

    val onClientFormSettingsChange = remember {
        { settings: ClientFormSettings ->
            clientFormSettings = settings
        }
    }

    // A layout change closes the chooser so it never shows stale profile layout.
    val onProfileLayoutSettingsChange = remember {
        { settings: ProfileLayoutSettings ->
            profileLayoutSettings = settings
            showCreateChooser = false
        }
    }

    CompositionLocalProvider(
        LocalAppLanguage provides currentLanguage,
        LocalAnimationsEnabled provides animationsEnabled,
    ) {
        // The starting page comes from the default ClientsDeckRoute sub-tab.
        val clientsPager = rememberPagerState(
            initialPage = ClientsFlowOrder.indexOf(pagerStateFromRoute(ClientsDeckRoute())),
            pageCount = { ClientsFlowOrder.size },
        )
        // Each settled pager page is mirrored into the route as the matching subTab. This is
        // skipped while the splash shows. It only navigates when the current destination sits
        // under a TabRoute, so a swipe never replaces a detail or editor screen.
        LaunchedEffect(clientsPager.currentPage) {
            if (splashVisible) return@LaunchedEffect
            val target = pagerStateFromRoute(ClientsFlowOrder[clientsPager.currentPage])
            if (navController.currentBackStackEntry?.destination?.hierarchy
                    ?.any { it.hasRoute<TabRoute>() } == true
            ) {
                navController.navigate(TabRoute(ScreenTab.CALLS_AND_CLIENTS.name, subTab = target)) {
                    launchSingleTop = true
                    restoreState = false
                }
            }
        }

        // The intro or registration screen stays until the splash has ended and registration is
        // complete. It is composed only after the first-frame delay has set composeMainContent.
        if (splashVisible || !registrationDone) {
            Box(Modifier.fillMaxSize()) {
                if (composeMainContent) {
                    RegistrationIntroScreen(
                    theme = currentTheme,
                    ready = composeMainContent,
                    showRegistration = registrationDone,
                    firstLaunch = !composeMainContent,
                    onRegistrationComplete = {
                        registrationDone = true
                        showVerifiedToast = true
                        verifiedToastToken++
                    },
                    )
                }
            }
        } else {
            Box(Modifier.fillMaxSize()) {
                AppScaffold(
                    currentTab = currentTab,
                    theme = currentTheme,
                    onTabSelected = { tab, subTab ->
                        if (!navGate.allow(180)) return@AppScaffold
                        if (tab == ScreenTab.ORDERS) {
                            showCreateChooser = false
                            navController.navigate(TabRoute(tab.name, ordersPickCreate = true))
                            return@AppScaffold
                        }
                        val current = runCatching {
                            navController.currentBackStackEntry?.toRoute<TabRoute>()
                        }.getOrNull()
                        if (current?.tab == tab.name && tab == ScreenTab.PROFILE) {
                            tabReselectTicks[tab.name] = (tabReselectTicks[tab.name] ?: 0) + 1
                        }
                        if (tab == ScreenTab.CALLS_AND_CLIENTS && current?.tab == tab.name) {
                            clientsPager.requestScrollToPage(ClientsFlowOrder.indexOf(subTab))
                        }
                        navController.navigate(TabRoute(tab.name, subTab = subTab)) {
                            launchSingleTop = true
                            restoreState = false
                        }
                    },
                    onOpenCreateChooser = { openCreateChooser() },
                    pagerState = if (currentTab == ScreenTab.CALLS_AND_CLIENTS) clientsPager else null,
                    profile = userProfile,
                    profileLayoutSettings = profileLayoutSettings,
                    content = {
                AppNavHost(
                    navController = navController,
                    viewModel = viewModel,
                    appLanguage = currentLanguage,
                    currentTheme = currentTheme,
                    currentPreset = currentPreset,
                    userProfile = userProfile,
                    orderFormSettings = orderFormSettings,
                    clientFormSettings = clientFormSettings,
                    profileLayoutSettings = profileLayoutSettings,
                    onProfileLayoutSettingsChange = onProfileLayoutSettingsChange,
                    clientsPager = clientsPager,
                    animationsEnabled = animationsEnabled,
                    onOrderClick = { orderId -> onOrderClick(orderId) },
                    onOpenClientEditor = { target -> onOpenClientEditor(target) },
                    onCreateOrderForClient = { client -> onCreateOrderForClient(client) },
                    onOpenCreateOrder = {
                        if (navGate.allow()) {
                            navController.navigate(
                                TabRoute(
                                    ScreenTab.ORDERS.name,
                                    selectionKey = newClickKey("profile"),
                                ),
                            ) { launchSingleTop = true }
                        }
                    },
                    onOpenCreateForClientKey = { key -> openCreateOrder(key, null) },
                    onOpenEditOrder = { orderId ->
                        if (navGate.allow()) {
                            openCreateOrder(null, orderId)
                        }
                    },
                    profileReselectTick = tabReselectTicks[ScreenTab.PROFILE.name] ?: 0,
                    onAppearanceReload = onAppearanceReload,
                    onThemeChange = { theme ->
                        currentTheme = theme
                        AppPreferences.saveTheme(theme)
                        if (theme.platform == "light") {
                            AppPreferences.saveLightSnapshot(theme)
                        } else {
                            AppPreferences.saveDarkSnapshot(theme)
                        }
                    },
                    onAnimationsEnabledChange = { enabled ->
                        animationsEnabled = enabled
                        AppPreferences.saveAnimationsEnabled(enabled)
                    },
                    onPresetChange = { name ->
                        currentPreset = name
                        AppPreferences.savePreset(name)
                        presetToastName = presetDisplayName(name)
                        showPresetToast = true
                        presetToastToken++
                    },
                    onLanguageChange = { lang ->
                        currentLanguage = lang
                        AppPreferences.saveLanguage(lang)
                    },
                    onOrderFormSettingsChange = onOrderFormSettingsChange,
                    onClientFormSettingsChange = onClientFormSettingsChange,
                    onProfileChange = { updatedProfile ->
                        userProfile = updatedProfile
                        AppPreferences.saveUserProfile(updatedProfile)
                    },
                )
                    },
                )

                if (showVerifiedToast && registrationDone) {
                    SystemStatusToast(
                        text = verifiedMessage(currentLanguage),
                        theme = currentTheme,
                        topOffset = 14.dp,
                        modifier = Modifier.align(Alignment.TopCenter),
                    )
                }

                // Placed at 86 dp so it sits below toasts drawn at 14 dp.
                if (showPresetToast) {
                    SystemStatusToast(
                        text = stringSystemPresetToast(presetToastName, currentLanguage),
                        theme = currentTheme,
                        topOffset = 86.dp,
                        modifier = Modifier.align(Alignment.TopCenter),
                    )
                }

                if (showCreateChooser) {
                    CreateOrderChooserOverlay(
                        theme = currentTheme,
                        profileName = userProfile.displayName(),
                        avatarPath = userProfile.avatarPath,
                        createProfileText = resolveString(R.string.createOrderProfileTitle),
                        createOrderText = resolveString(R.string.createOrderOrderTitle),
                        closeText = resolveString(R.string.createOrderClose),
                        onDismiss = { showCreateChooser = false },
                        onCreateProfile = {
                            showCreateChooser = false
                            navController.navigate(TabRoute(ScreenTab.PROFILE.name)) { launchSingleTop = true }
                        },
                        onCreateOrder = {
                            showCreateChooser = false
                            openCreateOrder(null, null)
                        },
                    )
                }

                userMessage?.let { message ->
                    SystemStatusToast(
                        text = message,
                        theme = currentTheme,
                        topOffset = 14.dp,
                        modifier = Modifier.align(Alignment.TopCenter),
                    )
                }

                // As the last child of the Box it draws above every toast and the chooser.
                AppearanceReloadOverlay(theme = currentTheme, visible = appearanceLoading)
            }
        }
    }
}
