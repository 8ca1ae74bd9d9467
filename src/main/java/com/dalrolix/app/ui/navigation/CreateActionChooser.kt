/*
 * Shows a full-screen overlay with three cards for starting a new order, a new client or a cash
 * movement. CreateActionChooser fades a dark scrim in and out with visible and stacks one
 * CreateActionRow per action, and each row hands its tap only to its own callback. The scrim's
 * onDismiss is never called by a row tap, so hiding the chooser after an action is left to the
 * caller, through visible.
 */
package com.dalrolix.app.ui.navigation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrolix.app.generated.resources.Res
import com.dalrolix.app.generated.resources.action_cash_movement
import com.dalrolix.app.generated.resources.action_new_client
import com.dalrolix.app.generated.resources.action_new_order
import com.dalrolix.app.ui.theme.appBottomBarOverlayHeight
import com.dalrolix.app.ui.theme.appCardShape
import com.dalrolix.app.ui.theme.appSystemBottomInset
import com.dalrolix.app.ui.theme.motionEnter
import com.dalrolix.app.ui.theme.motionExit
import com.dalrolix.app.ui.theme.tr
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * The three create actions over a dimmed screen, stacked just above the bottom bar. A tap on the
 * dimmed area dismisses it.
 */
@Composable
fun CreateActionChooser(
    visible: Boolean,
    onDismiss: () -> Unit,
    onCreateOrder: () -> Unit,
    onCreateClient: () -> Unit,
    onCashMovement: () -> Unit,
) {
    // Once the exit fade finishes the content leaves composition, so the scrim stops catching taps
    // while hidden.
    AnimatedVisibility(
        visible = visible,
        enter = motionEnter(fadeIn()),
        exit = motionExit(fadeOut()),
    ) {
        // The remembered interaction source with a null indication makes the scrim tap show no
        // ripple. The Column is not clickable, so taps in the 10dp gaps between rows or in the
        // side padding also land here and dismiss.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The bottom padding adds the bar overlay height, the system inset and 12dp, so the
            // lowest row sits 12dp above the bar. For example, a 64dp bar over a 24dp inset gives
            // 100dp.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = appBottomBarOverlayHeight + appSystemBottomInset() + 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The three tr arguments are the Russian, English and Chinese labels, in that
                // order, as in every call in these files.
                CreateActionRow(Res.drawable.action_new_order, tr("Новый заказ", "New order", "新订单"), onCreateOrder)
                CreateActionRow(Res.drawable.action_new_client, tr("Новый клиент", "New client", "新客户"), onCreateClient)
                CreateActionRow(Res.drawable.action_cash_movement, tr("Движение средств", "Cash movement", "资金流动"), onCashMovement)
            }
        }
    }
}

@Composable
private fun CreateActionRow(image: DrawableResource, title: String, onClick: () -> Unit) {
    // The clip comes before clickable, so the press ripple stays inside the rounded card shape.
    // The row's clickable takes the tap, so the scrim underneath does not also dismiss.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(appCardShape)
            .clickable(onClick = onClick),
        color = MaterialTheme.colorScheme.surface,
        shape = appCardShape,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The image has no content description because the title beside it already labels the
            // row.
            Image(
                painter = painterResource(image),
                contentDescription = null,
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)),
            )
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
