package com.dalrolix.app

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrolix.app.ui.MainAppScreen
import com.dalrolix.app.ui.createMainViewModel

/**
 * The root the activity sets: the main screen, which shows the splash first, with a MainViewModel
 * kept by the activity's view-model store.
 */
@Composable
fun App() {
    MainAppScreen(viewModel { createMainViewModel(this) })
}
