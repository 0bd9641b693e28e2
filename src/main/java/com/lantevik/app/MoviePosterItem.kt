/*
 * Draws the movie at an index as a MoviePosterCard and passes portal, user and pass to it
 * unchanged; an index outside items throws.
 */
package com.lantevik.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class MoviePosterItem(private val items: List<VodItem>, private val portal: String, private val user: String, private val pass: String): @Composable (LazyItemScope, Int) -> Unit by { _, idx ->
    MoviePosterCard(items[idx], portal, user, pass)
}
