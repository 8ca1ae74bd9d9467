package com.dalrolix.app.data.model

// Falls back to the localized label when the previous comparator sees a tie.
class ThenByPresetLabelComparator<T>(
    private val previous: Comparator<T>,
    private val language: AppLanguage
) : Comparator<T> {
    /**
     * Labels compare by String.compareTo in the given language, not by locale collation.
     */
    override fun compare(a: T, b: T): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(
            (a as AppPreset).label.text(language),
            (b as AppPreset).label.text(language)
        )
}
