package com.dalrolix.app.ui.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.ui.theme.appChipShape
import com.dalrolix.app.ui.theme.localizedTitle

/**
 * Draws one equal-width chip per OrderStatus entry inside a full-width 40dp bar and reports taps
 * through onSelect. The highlight follows only the current parameter, so the caller must pass the
 * chosen status back in for it to move. With enabled set to false, clicks are ignored but the
 * current chip is still highlighted.
 */
@Composable
private fun OrderStatusSelector(
    current: OrderStatus,
    language: AppLanguage,
    enabled: Boolean = true,
    onSelect: (OrderStatus) -> Unit
) {
    // The outer Surface acts as the track in surfaceVariant, and the chips inside use surface or
    // primary so they stand out against it.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
        shape = appChipShape,
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Chips appear in the declaration order of OrderStatus.entries. Because every chip has
            // weight 1f, N entries each get one Nth of the width left after the 4dp padding and
            // the gaps between chips.
            OrderStatus.entries.forEach { status ->
                val selected = status == current
                // A selected chip is filled with primary and its text uses onPrimary. Unselected
                // chips use surface with onSurfaceVariant text.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(enabled = enabled) { onSelect(status) },
                        shape = appChipShape,
                        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        // Screens narrower than 380dp get 10sp labels; for example, 360dp gives
                        // 10sp and 411dp gives 12sp.
                        val compact = LocalConfiguration.current.screenWidthDp < 380
                        // Labels stay on one line without wrapping. With TextOverflow.Visible, a
                        // label wider than its chip draws past the chip's edges instead of being
                        // cut off with an ellipsis.
                        Text(
                            text = status.localizedTitle(language),
                            color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = if (compact) 10.sp else 12.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Visible
                        )
                    }
                }
            }
        }
    }
}
