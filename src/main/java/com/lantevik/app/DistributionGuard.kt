/*
 * Clears a fixed set of preference files and cache directories once, then records completion in a
 * separate preference flag so later calls return early.
 */
package com.lantevik.app

import android.content.Context
import java.io.File
import kotlin.io.deleteRecursively

object DistributionGuard {
    private const val STATE_PREFS = "tvneo_distribution_state_v1"
    private const val KEY_SANITIZED = "pre_release_boundary_sanitized_v1"
    private val localPrefsToClear = listOf(
        "tvneo_accounts_secure_v1",
        "tvneo_accounts",
        "tvneo_login",
        "iptv",
        "continue_watching",
        "movie_favorites",
        "series_favorites",
        "tvneo_live_memory"
    )
    private val localCacheRoots = listOf(
        "tvneo_catalog_cache",
        "tvneo_catalog_snapshot"
    )

    fun enforcePreReleaseBoundary(context: Context) {
        val statePrefs = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
        if (statePrefs.getBoolean(KEY_SANITIZED, false)) return

        sanitizeLocalState(context)
        // The flag is written only after sanitizing returns, so a run that stops partway repeats
        // the clearing on the next call.
        statePrefs.edit().putBoolean(KEY_SANITIZED, true).commit()
    }

    internal fun sanitizeLocalState(context: Context) {
        localPrefsToClear.forEach { name ->
            context.getSharedPreferences(name, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit()
        }
        // Cache roots sit under noBackupFilesDir; deleting a missing directory raises no error.
        localCacheRoots.forEach { name ->
            File(context.noBackupFilesDir, name).deleteRecursively()
        }
    }
}
