package com.dalrolix.app.ui

/**
 * Предварительный прогрев модели без принудительной перезагрузки.
 */
internal suspend fun warmUpModel(model: MainViewModel) {
    // The false argument is what makes this warmup non-forced.
    model.warmup(false)
}
