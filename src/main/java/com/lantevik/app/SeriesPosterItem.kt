/*
 * Draws the series at an index as a SeriesPosterCard and passes portal, user and pass to it
 * unchanged; an index outside items throws.
 */
package com.lantevik.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SeriesPosterItem(private val items: List<SeriesItem>, private val portal: String, private val user: String, private val pass: String): @Composable (LazyItemScope, Int) -> Unit by { _, idx ->
    SeriesPosterCard(items[idx], portal, user, pass)
}
