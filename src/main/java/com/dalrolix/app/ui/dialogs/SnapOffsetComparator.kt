package com.dalrolix.app.ui.dialogs

/**
 * When not forward, negation reverses the order; values compare as Float.
 */
private class SnapOffsetComparator(private val forward: Boolean) : Comparator<Number> {
    override fun compare(a: Number, b: Number): Int {
        val left = if (forward) a.toFloat() else -a.toFloat()
        val right = if (forward) b.toFloat() else -b.toFloat()
        return left.compareTo(right)
    }
}
