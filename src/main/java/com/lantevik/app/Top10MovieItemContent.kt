/*
 * Draws the entry at an index as a Top10MovieCard, ranked by its position in topMovies.
 */
package com.lantevik.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class Top10MovieItemContent(
        private val items: List<Any>,
        private val topMovies: List<VodItem>,
        private val portal: String,
        private val user: String,
        private val pass: String,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
            scope: LazyItemScope,
            index: Int,
    ) {
        val current = items[index] as VodItem
        // Rank is the first matching index plus one, so index 2 gives 3, and an entry absent from
        // topMovies gives 0.
        Top10MovieCard(topMovies.indexOf(current) + 1, current, portal, user, pass)
    }
}
