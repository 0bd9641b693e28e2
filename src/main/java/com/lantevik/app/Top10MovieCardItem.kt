/*
 * Draws the movie at a zero-based index as a Top10MovieCard ranked one higher, so index 3 shows
 * rank 4, and passes the credentials on unchanged.
 */
package com.lantevik.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class Top10MovieCardItem(private val items: List<VodItem>, private val portal: String, private val user: String, private val pass: String): @Composable (LazyItemScope, Int) -> Unit by { _, index ->
    Top10MovieCard(index + 1, items[index], portal, user, pass)
}
