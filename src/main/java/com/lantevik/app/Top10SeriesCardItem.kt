/*
 * Draws the series at a zero-based index as a Top10SeriesCard ranked one higher, so index 0 shows
 * rank 1, and passes portal, user and pass on unchanged.
 */
package com.lantevik.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class Top10SeriesCardItem(private val items: List<SeriesItem>, private val portal: String, private val user: String, private val pass: String): @Composable (LazyItemScope, Int) -> Unit by { _, index ->
    Top10SeriesCard(index + 1, items[index], portal, user, pass)
}
