/*
 * Draws the list entry at an index as a SeriesPosterCard, forwarding the stored portal, user and
 * pass.
 */
package com.lantevik.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class SeriesPosterItemContent(
        private val items: List<Any>,
        private val portal: String,
        private val user: String,
        private val pass: String,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
            scope: LazyItemScope,
            index: Int,
    ) {
        // Throws ClassCastException if that entry is not a SeriesItem.
        val current = items[index] as SeriesItem
        SeriesPosterCard(current, portal, user, pass)
    }
}
