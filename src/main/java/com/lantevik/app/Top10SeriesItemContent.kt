/*
 * Draws the entry at an index as a Top10SeriesCard, ranked by its position in topSeries.
 */
package com.lantevik.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class Top10SeriesItemContent(
        private val items: List<Any>,
        private val topSeries: List<SeriesItem>,
        private val portal: String,
        private val user: String,
        private val pass: String,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
            scope: LazyItemScope,
            index: Int,
    ) {
        val current = items[index] as SeriesItem
        // Rank is the first matching index plus one, so index 2 gives 3, and an entry absent from
        // topSeries gives 0.
        Top10SeriesCard(topSeries.indexOf(current) + 1, current, portal, user, pass)
    }
}
