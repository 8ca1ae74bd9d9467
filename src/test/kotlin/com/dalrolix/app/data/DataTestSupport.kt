package com.dalrolix.app.data

import android.os.Looper
import com.dalrolix.app.data.manager.DatabaseStore
import com.dalrolix.app.data.repository.AppRepository
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (the repository publishes on Dispatchers.Main) until [done] holds. */
internal fun waitUntil(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(25)
    }
}

/** A repository started as MainActivity starts AppRepository.instance, on an empty database. */
internal fun startedRepository(clearDatabase: Boolean = true): AppRepository {
    if (clearDatabase) DatabaseStore.clearAll()
    return AppRepository().also { repo ->
        repo.init()
        waitUntil("the initial load") { repo.snapshotOpenOrderCount() != null }
    }
}
