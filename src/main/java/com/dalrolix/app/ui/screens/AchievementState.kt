package com.dalrolix.app.ui.screens

/** Состояние одного достижения: текущий прогресс и цель. */
data class AchievementState(
    val id: AchievementId,
    val current: Int,
    val target: Int,
) {
    /**
     * Counts above target still unlock, and progress is clamped, so 12 of 10 gives 1f.
     */
    val unlocked: Boolean get() = current >= target
    /** 0f..1f. 1f если цель достигнута. */
    val progress: Float get() = if (target > 0) (current.toFloat() / target).coerceIn(0f, 1f) else 1f
}
