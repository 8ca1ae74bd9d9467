package com.dalrolix.app.ui.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.data.model.OrderStatus
import com.dalrolix.app.ui.theme.AccentAmber
import com.dalrolix.app.ui.theme.AccentEmerald
import com.dalrolix.app.ui.theme.appChipShape
import com.dalrolix.app.ui.theme.AppTitleFontFamily
import com.dalrolix.app.ui.theme.localizedTitle

/*
 * The order status selector row and the label/value info row used inside
 * the order detail dialog.
 */

@Composable
private fun OrderStatusSelector(
    current: OrderStatus,
    enabled: Boolean,
    onSelect: (OrderStatus) -> Unit,
    language: AppLanguage
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = appChipShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        // The 3dp padding leaves the outlined track visible around the selected fill.
        Row(
            modifier = Modifier.padding(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Segments appear in enum declaration order, so reordering OrderStatus reorders the
            // selector.
            val statuses = OrderStatus.entries
            statuses.forEach { status ->
                val selected = current == status
                // The `when` has no else branch, so a new OrderStatus entry will not compile until
                // it is given an accent colour here.
                val accent = when (status) {
                    OrderStatus.NEW -> MaterialTheme.colorScheme.secondary
                    OrderStatus.IN_PROGRESS -> AccentAmber
                    OrderStatus.COMPLETED -> AccentEmerald
                }
                // Each status gets an equal share of the width. The clip comes before the
                // background so the fill takes the chip shape.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .clip(appChipShape)
                        .background(if (selected) accent else Color.Transparent)
                        .clickable(enabled = enabled) { onSelect(status) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = status.localizedTitle(language),
                        color = if (selected) {
                            // The selected IN_PROGRESS segment gets black text on its AccentAmber
                            // fill. Every other selected segment gets white text.
                            if (status == OrderStatus.IN_PROGRESS) Color.Black else Color.White
                        } else {
                            // When disabled, unselected labels fade to 45% alpha and taps never
                            // reach onSelect, because clickable is off too.
                            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (enabled) 1f else 0.45f)
                        },
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * One label/value row. Each side takes half the width and shows at most two lines before an
 * ellipsis. The emphasize flag enlarges both texts and switches the value to the title font.
 */
@Composable
private fun InfoRow(
    label: String,
    value: String,
    emphasize: Boolean = false
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = if (emphasize) 14.sp else 13.sp,
            fontWeight = if (emphasize) FontWeight.SemiBold else FontWeight.Medium,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = value,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = if (emphasize) 16.sp else 14.sp,
            fontWeight = when {
                emphasize -> FontWeight.ExtraBold
                else -> FontWeight.SemiBold
            },
            fontFamily = if (emphasize) AppTitleFontFamily else MaterialTheme.typography.bodyLarge.fontFamily,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
