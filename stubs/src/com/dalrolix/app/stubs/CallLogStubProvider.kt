// Stands in for the phone's call-log provider (authority `call_log`, CallLog.Calls.CONTENT_URI)
// under Robolectric: the calls table with the columns DeviceSyncManager reads (number, cached
// name, type, date, duration), queried with its projection and sort order, and filled by
// DeviceProviders.addCall.
package com.dalrolix.app.stubs

import android.net.Uri
import android.provider.CallLog.Calls

class CallLogStubProvider : InMemorySqlProvider() {

    override val schema = listOf(
        """CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, ${Calls.NUMBER} TEXT,
            ${Calls.CACHED_NAME} TEXT, ${Calls.TYPE} INTEGER, ${Calls.DATE} INTEGER,
            ${Calls.DURATION} INTEGER NOT NULL DEFAULT 0, ${Calls.NEW} INTEGER NOT NULL DEFAULT 1)""",
    )

    override fun target(uri: Uri): Target =
        if (uri.pathSegments == listOf("calls")) Target("calls", "calls", Calls.CONTENT_TYPE)
        else throw IllegalArgumentException("Unknown URI $uri")
}
