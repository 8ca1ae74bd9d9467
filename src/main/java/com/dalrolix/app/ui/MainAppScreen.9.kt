package com.dalrolix.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.dalrolix.app.data.model.OrderFormSettings
import com.dalrolix.app.data.model.ProfileLayoutSettings
import com.dalrolix.app.data.model.UserProfile
import com.dalrolix.app.ui.navigation.ScreenTab
import com.dalrolix.app.ui.screens.CallsAndClientsScreen
import com.dalrolix.app.ui.screens.ClientEditorTarget
import com.dalrolix.app.ui.screens.OrdersScreen
import com.dalrolix.app.ui.screens.ProfileScreen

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
 * Switches to the given tab, or runs onReselect instead when that tab is already shown.
 */
private fun navigateToTab(navController: NavHostController, tab: ScreenTab, onReselect: () -> Unit = {}) {
    // The current destination may not be a tab route; treat a failed decode as "no tab".
    val currentTab = runCatching {
        navController.currentBackStackEntry?.toRoute<TabRoute>()?.tab
    }.getOrNull()
    // The route holds the tab by its enum name. A null from a failed decode never matches, so a
    // non-tab destination always navigates.
    if (currentTab == tab.name) {
        onReselect()
        return
    }
    navController.navigate(tabRoute(tab)) {
        // Popping back to the profile route without removing it leaves at most profile plus one
        // tab on the stack, so back from any tab returns to profile.
        popUpTo(tabRoute(ScreenTab.PROFILE)) { inclusive = false }
        // Keeps a second copy of the target from being pushed when it is already on top.
        launchSingleTop = true
    }
}

@Composable
private fun OrdersTab(
    viewModel: MainViewModel,
    currentLanguage: com.dalrolix.app.data.model.AppLanguage,
    reselectTick: Int,
    onOrderClick: (String) -> Unit
) {
    // Collecting here scopes the state read to this tab while it is composed.
    val orders by viewModel.orders.collectAsState()
    OrdersScreen(
        orders = orders,
        currentLanguage = currentLanguage,
        reselectTick = reselectTick,
        onOrderClick = { onOrderClick(it.id) }
    )
}

@Composable
private fun ContactsTab(
    viewModel: MainViewModel,
    currentLanguage: com.dalrolix.app.data.model.AppLanguage,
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
        clientDisplayNameByPhoneKey = clientPhoneNameMap,
        currentLanguage = currentLanguage,
        showCalls = showCalls,
        reselectTick = reselectTick,
        onOpenClientEditor = onOpenClientEditor
    )
}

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
