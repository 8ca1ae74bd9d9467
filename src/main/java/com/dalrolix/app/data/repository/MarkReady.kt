package com.dalrolix.app.data.repository

/** Разрешить сохранение и зафиксировать готовность init-а (вызывать из `init`). */
internal suspend fun AppRepository.markReady() {
    readyToPersist = true
    // The guard makes a repeat call harmless; the first completion stands.
    if (!ready.isCompleted) ready.complete(Unit)
}
