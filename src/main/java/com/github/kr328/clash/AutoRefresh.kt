package com.github.kr328.clash

import android.content.Context
import java.util.concurrent.CancellationException

/** Runs a line refresh, ignoring every failure except cancellation. */
internal suspend fun autoRefresh(app: Context) {
    try {
        LineRefresh.refresh(app)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates; all other failures are swallowed.
        throw e
    } catch (e: Exception) {
    }
}
