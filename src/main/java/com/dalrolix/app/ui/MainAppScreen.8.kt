package com.dalrolix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalrolix.app.data.manager.AppPreferences
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.Expense
import com.dalrolix.app.data.model.UserProfile
import com.dalrolix.app.data.network.ServerApi
import com.dalrolix.app.platform.AppDialogNoDim
import com.dalrolix.app.ui.navigation.ScreenTab
import com.dalrolix.app.ui.screens.ClientEditorTarget
import com.dalrolix.app.ui.screens.ExpensesScreen
import com.dalrolix.app.ui.screens.ProfileEditorScreen

internal fun popExpensesRoute(navController: NavHostController) {
  // inclusive = true removes the Expenses entry itself, and saveState = false discards its saved
  // state, so the next open starts fresh.
  navController.popBackStack<ExpensesRoute>(inclusive = true, saveState = false)
}

@Composable
internal fun ExpensesContent(
  navController: NavHostController,
  viewModel: MainViewModel,
  expensesState: State<List<Expense>>,
) {
  AppDialogNoDim()
  val list = expensesList(expensesState)
  ExpensesScreen(
    list,
    onClose = {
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
  // Back press, an outside tap and the editor's own close all pop the editor route the same way.
  // usePlatformDefaultWidth = false lets the editor size itself instead of taking the platform
  // dialog width.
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
    val profile = userProfile(userProfileState)
    val language = currentLanguage(currentLanguageState)
    // On save, the in-memory profile is updated before it is persisted and the dialog is popped.
    // On sign-out, the dialog is popped first, then the server session and stored registration are
    // cleared, and registrationDone goes false last.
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
  // This branch applies only on the calls tab. When cashMovement is on, the next branch wins on
  // every tab, including this one.
  if (currentTab == ScreenTab.CALLS_AND_CLIENTS && !profileLayoutSettings(profileLayoutSettingsState).cashMovement) {
    onOpenClientEditor(ClientEditorTarget())
  } else if (profileLayoutSettings(profileLayoutSettingsState).cashMovement) {
    // This toggles the chooser, so a second tap on Create closes it.
    setShowCreateChooser(showCreateChooserState, !showCreateChooser(showCreateChooserState))
  } else {
    // This clears any chooser left visible from an earlier cashMovement setting before the order
    // opens.
    setShowCreateChooser(showCreateChooserState, false)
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
  setShowCreateChooser(showCreateChooserState, false)
  openCreateOrder("", "")
}

internal fun openClientEditorFromChooser(
  onOpenClientEditor: (ClientEditorTarget) -> Unit,
  showCreateChooserState: MutableState<Boolean>,
) {
  setShowCreateChooser(showCreateChooserState, false)
  onOpenClientEditor(ClientEditorTarget())
}

internal fun navigateToExpenses(
  navGate: NavigationGate,
  navController: NavHostController,
  showCreateChooserState: MutableState<Boolean>,
) {
  setShowCreateChooser(showCreateChooserState, false)
  // The chooser is hidden even when the gate refuses and no navigation happens.
  if (navGate.tryOpen()) { navController.navigate(ExpensesRoute) }
}

internal fun hideVerifiedToast(showVerifiedToastState: MutableState<Boolean>) {
  setShowVerifiedToast(showVerifiedToastState, false)
}

internal fun hidePresetToast(showPresetToastState: MutableState<Boolean>) {
  setShowPresetToast(showPresetToastState, false)
}
