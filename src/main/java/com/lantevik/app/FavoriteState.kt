/*
 * Turns boolean entries in a named SharedPreferences file into Compose State that follows later
 * writes. One function watches a single key; the other gathers all keys under a prefix whose value
 * is true, with the prefix removed. Each seeds its state from the stored values, then keeps it
 * current through a listener that a DisposableEffect registers and later unregisters.
 */
package com.lantevik.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberFavoriteFlag(prefsName: String, key: String): State<Boolean> {
    val context = LocalContext.current
    val prefs = remember(context, prefsName) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }
    // A key that was never written reads as false.
    val state = remember(prefs, key) { mutableStateOf(prefs.getBoolean(key, false)) }

    DisposableEffect(prefs, key) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPrefs, changedKey ->
            if (changedKey == key) {
                state.value = sharedPrefs.getBoolean(key, false)
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Removing the listener when the effect leaves, or when prefs or key change, stops an old
        // listener from updating state.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    return state
}

@Composable
fun rememberFavoriteIds(prefsName: String, prefix: String): State<Set<String>> {
    val context = LocalContext.current
    val prefs = remember(context, prefsName) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }
    val state = remember(prefs, prefix) { mutableStateOf(loadFavoriteIds(prefs, prefix)) }

    DisposableEffect(prefs, prefix) {
        // A null key means the preferences were cleared, so reload as well.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
            if (changedKey == null || changedKey.startsWith(prefix)) {
                state.value = loadFavoriteIds(prefs, prefix)
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    return state
}

/**
 * For example, with prefix "fav_", the entries fav_12=true, fav_7=false and other=true yield
 * {"12"}; values that are not booleans also fail the true check.
 */
private fun loadFavoriteIds(prefs: SharedPreferences, prefix: String): Set<String> =
    prefs.all
        .filter { (key, value) -> key.startsWith(prefix) && value == true }
        .keys
        .map { it.removePrefix(prefix) }
        .toSet()
