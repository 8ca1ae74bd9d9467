package com.dalrolix.app.ui.screens

import com.dalrolix.app.data.model.AppPreset

/**
 * Explain and Confirm both carry the chosen preset. Idle carries none.
 */
internal sealed interface PresetSwitchFlow {
    data object Idle : PresetSwitchFlow
    data class Explain(val preset: AppPreset) : PresetSwitchFlow
    data class Confirm(val preset: AppPreset) : PresetSwitchFlow
}
