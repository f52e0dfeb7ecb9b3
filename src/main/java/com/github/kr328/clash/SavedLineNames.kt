package com.github.kr328.clash

import android.content.Context
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Proxy line names of the current active imported profile.
 * Empty on timeout (5 s) or on any error.
 */
internal suspend fun loadSavedLineNames(app: Context): List<String> =
    try {
        // A timeout yields null, mapped to an empty list like thrown errors.
        withTimeoutOrNull(5_000) {
            loadImportedLineNames(app)
        } ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }
