/*
 * Draws a built-in avatar, chosen by index through DefaultAvatars, as a square of the given size
 * clipped to a circle over the theme's surfaceVariant color.
 */
package com.dalrolix.app.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp

/**
 * Круглый аватар: встроенная иконка по `avatarIndex` из [DefaultAvatars].
 */
@Composable
fun ProfileAvatar(
    avatarIndex: Int,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val painter = DefaultAvatars.painter(avatarIndex)
    // Crop fills the circle without distortion. Clip comes before background, so the backdrop is
    // round too. A null contentDescription gives the image no accessibility label.
    Image(
        painter = painter,
        contentDescription = null,
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentScale = ContentScale.Crop,
    )
}
