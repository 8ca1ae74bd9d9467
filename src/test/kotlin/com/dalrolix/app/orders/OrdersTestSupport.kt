package com.dalrolix.app.orders

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.dalrolix.app.MainActivity
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.Order
import com.dalrolix.app.data.model.OrderFormSettings
import com.dalrolix.app.data.repository.AppRepository
import com.dalrolix.app.platform.newId
import com.dalrolix.app.ui.MainViewModel
import com.dalrolix.app.ui.changeOrderStatus
import com.dalrolix.app.ui.dialogs.OrderDetailDialog
import com.dalrolix.app.ui.generateInvoice
import com.dalrolix.app.ui.saveOrderUpdate
import com.dalrolix.app.ui.theme.MyProfileTheme
import org.robolectric.Shadows.shadowOf

internal typealias OrdersRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

internal val repo: AppRepository get() = AppRepository.instance

/** Replaces the activity's content with [content] in the app theme. */
internal fun OrdersRule.show(content: @Composable () -> Unit) {
    activity.runOnUiThread { activity.setContent { MyProfileTheme { content() } } }
    waitForIdle()
}

/** Adds an order to the repository under a fresh id and returns it. */
internal fun addOrder(order: Order): Order = order.copy(id = newId()).also { repo.addOrder(it) }

internal fun stored(id: String): Order? = repo.orders.value.firstOrNull { it.id == id }

/** The order detail wired to the view model as the order-detail route wires it. */
internal fun OrdersRule.showDetail(orderId: String, vm: MainViewModel = MainViewModel()) = show {
    val orders by vm.orders.collectAsState()
    val order = orders.firstOrNull { it.id == orderId } ?: return@show
    OrderDetailDialog(
        order, AppLanguage.RU, OrderFormSettings(), orders,
        onDismiss = {},
        onStatusChange = { changeOrderStatus(vm, order, it) },
        onUpdateOrder = { saveOrderUpdate(vm, it) },
        onGenerateInvoice = { generateInvoice(vm, mutableStateOf(AppLanguage.RU), it) },
        onDelete = { vm.deleteOrder(order.id) }
    )
}

/** The last activity the app started through the application context. */
internal fun startedIntent(): Intent? = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
