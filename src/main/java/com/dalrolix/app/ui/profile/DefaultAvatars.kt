/*
 * Maps a numeric avatar index to one of eight built-in drawable resources and loads it as a
 * Compose painter. Because `painter` is composable, it must be called from composition. Indices
 * outside the range are clamped rather than rejected.
 */
package com.dalrolix.app.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import com.dalrolix.app.generated.resources.Res
import com.dalrolix.app.generated.resources.avatar_01
import com.dalrolix.app.generated.resources.avatar_02
import com.dalrolix.app.generated.resources.avatar_03
import com.dalrolix.app.generated.resources.avatar_04
import com.dalrolix.app.generated.resources.avatar_05
import com.dalrolix.app.generated.resources.avatar_06
import com.dalrolix.app.generated.resources.avatar_07
import com.dalrolix.app.generated.resources.avatar_08
import org.jetbrains.compose.resources.painterResource

/**
 * Набор предустановленных аватаров, встроенных в приложение. Доступны через
 * Compose Resources API.
 */
object DefaultAvatars {
    const val count: Int = 8

    @Composable
    fun painter(index: Int): Painter {
        // Clamps the index to 0..7, so -3 shows the first avatar and 12 shows the last. The `when`
        // below therefore never receives any other value.
        val safe = index.coerceIn(0, count - 1)
        val drawable = when (safe) {
            0 -> Res.drawable.avatar_01
            1 -> Res.drawable.avatar_02
            2 -> Res.drawable.avatar_03
            3 -> Res.drawable.avatar_04
            4 -> Res.drawable.avatar_05
            5 -> Res.drawable.avatar_06
            6 -> Res.drawable.avatar_07
            else -> Res.drawable.avatar_08
        }
        return painterResource(drawable)
    }
}
