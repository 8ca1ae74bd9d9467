package com.dalrolix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.ui.navigation.AppBottomBar
import com.dalrolix.app.ui.navigation.CreateActionChooser
import com.dalrolix.app.ui.navigation.ScreenTab
import com.dalrolix.app.ui.screens.AchievementToastOverlay
import com.dalrolix.app.ui.screens.PresetAppliedToast
import com.dalrolix.app.ui.theme.AppApplyOverlay
import com.dalrolix.app.ui.theme.appBottomBarOverlayHeight
import com.dalrolix.app.ui.theme.appStatusBarsPadding
import com.dalrolix.app.ui.theme.appSystemBottomInset
import com.dalrolix.app.ui.theme.tr

/**
 * Returns the screen as a lambda instead of drawing it, so every read of these states happens when
 * the lambda is composed, and a change to any of them recomposes it. The registrationDone flag
 * alone decides which navigation graph exists.
 */
internal fun mainAppScreenContent(
    navController: NavHostController,
    viewModel: MainViewModel,
    registrationDone: MutableState<Boolean>,
    currentLanguage: MutableState<AppLanguage>,
    splashVisible: MutableState<Boolean>,
    onOrderFormSettingsChange: (OrderFormSettings) -> Unit,
    onClientFormSettingsChange: (ClientFormSettings) -> Unit,
    userProfile: MutableState<UserProfile?>,
    orderFormSettings: MutableState<OrderFormSettings>,
    clientFormSettings: MutableState<ClientFormSettings>,
    currentPreset: MutableState<Preset?>,
    onOrderClick: (Order) -> Unit,
    onOpenClientEditor: (Client?) -> Unit,
    navGate: NavigationGate,
    onCreateOrderForClient: (Client) -> Unit,
    currentTab: ScreenTab,
    openCreateOrder: (Long?, Long?) -> Unit,
    tabReselectTicks: SnapshotStateMap<ScreenTab, Int>,
    onAppearanceReload: (AppearanceSettings) -> Unit,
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
): @Composable () -> Unit = {
            if (!registrationDone.value) {
                // Shares the navController with the tab graph but starts at RegistrationRoute.
                // Setting registrationDone to true drops this NavHost and composes the tab NavHost
                // in its place.
                NavHost(
                    navController = navController,
                    startDestination = RegistrationRoute,
                    modifier = Modifier.fillMaxSize()
                ) {
                    registrationNavGraph(
                        viewModel = viewModel,
                        userProfile = userProfile,
                        orderFormSettings = orderFormSettings,
                        clientFormSettings = clientFormSettings,
                        currentPreset = currentPreset,
                        registrationDone = registrationDone,
                        currentLanguage = currentLanguage,
                        splashVisible = splashVisible,
                        onOrderFormSettingsChange = onOrderFormSettingsChange,
                        onClientFormSettingsChange = onClientFormSettingsChange
                    )
                }
            } else {
                // Children of this Box stack in declaration order, with later ones drawn on top.
                // The bottom bar, chooser, toasts and message float over the tab content, and the
                // apply overlay comes last so it covers everything while appearance settings load.
                Box(
                    Modifier
                        .fillMaxSize()
                        .appStatusBarsPadding()
                ) {
                    // After registration the app always opens on the profile tab.
                    NavHost(
                        navController = navController,
                        startDestination = tabRoute(ScreenTab.PROFILE),
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // Takes registrationDone as well, so a false value written from the tab
                        // graph swaps back to the registration graph on the next recomposition.
                        tabNavGraph(
                            viewModel = viewModel,
                            tabReselectTicks = tabReselectTicks,
                            onOrderSelect = onOrderClick,
                            onOpenClientEditor = onOpenClientEditor,
                            onAppearanceReload = onAppearanceReload,
                            navGate = navGate,
                            navController = navController,
                            currentLanguage = currentLanguage,
                            profileLayoutSettings = profileLayoutSettings,
                            userProfile = userProfile,
                            orderFormSettings = orderFormSettings,
                            clientFormSettings = clientFormSettings,
                            currentPreset = currentPreset,
                            currentTheme = currentTheme,
                            animationsEnabled = animationsEnabled,
                            presetToastName = presetToastName,
                            showPresetToast = showPresetToast,
                            presetToastToken = presetToastToken,
                            onOrderFormSettingsChange = onOrderFormSettingsChange,
                            onClientFormSettingsChange = onClientFormSettingsChange,
                            onProfileLayoutSettingsChange = onProfileLayoutSettingsChange,
                            showVerifiedToast = showVerifiedToast,
                            verifiedToastToken = verifiedToastToken,
                            onCreateOrderForClient = onCreateOrderForClient,
                            registrationDone = registrationDone
                        )
                    }

                    // Aligned to the bottom and laid over the NavHost, so it takes no layout space
                    // from the tab content. Every tab tap goes through onTabReselected together
                    // with the shared tabReselectTicks map.
                    AppBottomBar(
                        currentTab = currentTab,
                        currentLanguage = currentLanguage.value,
                        onTabSelect = { tab -> onTabReselected(navController, tabReselectTicks, tab) },
                        onCreateClick = {
                            openCreateChooser(
                                currentTab = currentTab,
                                onOpenClientEditor = onOpenClientEditor,
                                openCreateOrder = openCreateOrder,
                                profileLayoutSettings = profileLayoutSettings,
                                showCreateChooser = showCreateChooser
                            )
                        },
                        modifier = Modifier.align(Alignment.BottomCenter)
                    )

                    // The chooser is only shown when cash movement is enabled in the profile layout
                    CreateActionChooser(
                        visible = showCreateChooser.value && profileLayoutSettings.value.cashMovement,
                        onDismiss = { hideCreateChooser(showCreateChooser) },
                        onCreateOrder = { createOrderAction(openCreateOrder, showCreateChooser) },
                        onCreateClient = { openClientEditorAction(onOpenClientEditor, showCreateChooser) },
                        onScheduleBrowse = { createClientAction(navGate, navController, showCreateChooser) }
                    )

                    // Drawn after the bar and chooser, so the toasts appear above both.
                    AchievementToastOverlay(
                        visible = showVerifiedToast.value,
                        onDismiss = { hideVerifiedToast(showVerifiedToast) }
                    )
                    PresetAppliedToast(
                        visible = showPresetToast.value,
                        name = presetToastName.value,
                        onDismiss = { hidePresetToast(showPresetToast) }
                    )
                    // A null message draws nothing. The bottom padding adds the bar's overlay
                    // height, the system bottom inset and 8 dp, so the message sits just above the
                    // floating bar rather than behind it.
                    userMessage.value?.let { message ->
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(bottom = appBottomBarOverlayHeight + appSystemBottomInset() + 8.dp),
                            contentAlignment = Alignment.BottomCenter
                        ) {
                            // The 20 dp horizontal padding keeps the message surface off the
                            // screen edges.
                            Surface(
                                modifier = Modifier.padding(horizontal = 20.dp),
                                color = MaterialTheme.colorScheme.surface,
                                shape = MaterialTheme.shapes.large
                            ) {
                                statusMessageContent(message)
                            }
                        }
                    }
                    // tr takes one text for each of the three supported languages. This overlay is
                    // shown only while appearanceLoading is true.
                    AppApplyOverlay(
                        visible = appearanceLoading.value,
                        title = tr("Применяем настройки", "Applying settings", "正在应用设置"),
                        subtitle = tr("Подождите, интерфейс обновляется", "Please wait while the interface updates", "请稍候，界面正在更新")
                    )
                }
            }
}
