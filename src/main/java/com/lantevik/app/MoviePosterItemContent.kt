/*
 * Draws the list entry at an index as a MoviePosterCard, forwarding the stored portal, user and
 * pass.
 */
package com.lantevik.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class MoviePosterItemContent(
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
        // Throws ClassCastException if that entry is not a VodItem.
        val current = items[index] as VodItem
        MoviePosterCard(current, portal, user, pass)
    }
}
