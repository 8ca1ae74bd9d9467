/*
 * Shows short status messages as a card near the top of the screen, entering from above with a
 * fade. Both public toasts pass their content to the shared StatusToast. StatusToast sets the
 * position and animation, and a tap anywhere on the card calls onDismiss. Nothing here hides a
 * toast on its own: each stays until the caller sets visible to false.
 */
package com.dalrolix.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrolix.app.generated.resources.Res
import com.dalrolix.app.generated.resources.achievement_verified
import com.dalrolix.app.ui.theme.LocalAppLanguage
import com.dalrolix.app.ui.theme.motionEnter
import com.dalrolix.app.ui.theme.motionExit
import com.dalrolix.app.ui.theme.stringSystemPresetToast
import com.dalrolix.app.ui.theme.tr
import org.jetbrains.compose.resources.painterResource

/** The toast that explains the verified badge: the checkmark for completing every achievement. */
@Composable
fun AchievementToastOverlay(visible: Boolean, onDismiss: () -> Unit) {
    // Drawn 14 dp from the top.
    StatusToast(
        visible = visible,
        topOffset = 14.dp,
        onDismiss = onDismiss,
    ) {
        // The image is decorative, with a null contentDescription, so accessibility services read
        // only the text beside it.
        Image(
            painter = painterResource(Res.drawable.achievement_verified),
            contentDescription = null,
            modifier = Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)),
        )
        ToastText(
            tr(
                "Галочка за выполнение всех достижений",
                "Checkmark for completing every achievement",
                "完成全部成就的标记",
            )
        )
    }
}

/** Names the preset just applied. */
@Composable
fun PresetAppliedToast(visible: Boolean, name: String, onDismiss: () -> Unit) {
    // Placed at 86 dp so it sits below toasts drawn at 14 dp.
    StatusToast(
        visible = visible,
        topOffset = 86.dp,
        onDismiss = onDismiss,
    ) {
        // The wording comes from stringSystemPresetToast, using the given name and the language
        // provided through LocalAppLanguage.
        ToastText(stringSystemPresetToast(name, LocalAppLanguage.current))
    }
}

@Composable
private fun StatusToast(
    visible: Boolean,
    topOffset: Dp,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The Box fills the screen so the toast can be centred horizontally. The top padding sets how
    // far down the card appears.
    Box(Modifier.fillMaxSize().padding(top = topOffset), contentAlignment = Alignment.TopCenter) {
        AnimatedVisibility(
            visible = visible,
            enter = motionEnter(fadeIn() + slideInVertically { -it }),
            exit = motionExit(fadeOut() + slideOutVertically { -it }),
        ) {
            // The padding comes before clickable, so the 20 dp side margins do not react to taps;
            // only the card itself dismisses.
            Surface(
                modifier = Modifier.padding(horizontal = 20.dp).clickable(onClick = onDismiss),
                color = MaterialTheme.colorScheme.surface,
                shape = MaterialTheme.shapes.large,
                shadowElevation = 6.dp,
            ) {
                // Children sit in one row, centred vertically with 10 dp between them, so an image
                // is followed by its text.
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) { content() }
            }
        }
    }
}

@Composable
private fun ToastText(text: String) {
    // onSurface matches the card's surface colour, keeping the text readable in every theme.
    Text(text = text, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
}
