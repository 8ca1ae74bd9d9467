/*
 * Only LIGHT asks for light system bars, and forPreApp maps EXCLUSIVE to DARK.
 */
package com.dalrolix.app.data.model

enum class AppTheme {
    DARK,
    LIGHT,
    EXCLUSIVE;

    fun usesLightSystemBars(): Boolean = this == LIGHT

    fun forPreApp(): AppTheme = if (this == EXCLUSIVE) DARK else this
}
