package com.dalrolix.app.data.repository

/** Разрешить сохранение (после удачной загрузки) и зафиксировать готовность init-а (вызывать из `init`). */
internal suspend fun AppRepository.markReady(persist: Boolean) {
    readyToPersist = persist
    // The guard makes a repeat call harmless; the first completion stands.
    if (!ready.isCompleted) ready.complete(Unit)
}
