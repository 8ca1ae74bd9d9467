package com.dalrolix.app.data.model

// Puts AppPreset.NONE before every other preset.
class NoneFirstPresetComparator<T> : Comparator<T> {
    /**
     * Elements must be AppPreset, or the cast throws ClassCastException; non-NONE presets tie.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (a as AppPreset) != AppPreset.NONE,
        (b as AppPreset) != AppPreset.NONE
    )
}
