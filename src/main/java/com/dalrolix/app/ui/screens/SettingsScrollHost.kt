package com.dalrolix.app.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Хост прокрутки настроек: ScrollState и координаты viewport.
 */
class SettingsScrollHost(val scrollState: ScrollState) {
    /**
     * Starts null and stays null until assigned, so readers must handle null.
     */
    var viewport: LayoutCoordinates? = null
}
