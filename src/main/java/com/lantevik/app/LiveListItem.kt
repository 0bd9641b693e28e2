/*
 * Composable item renderer for a lazy channel list: it takes the channel at the index, draws its
 * card with selection and favorite state worked out from channel ids, and adds a spacer below it.
 */
package com.lantevik.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class LiveListItem(
    private val items: List<LiveChannel>,
    private val selectedChannel: LiveChannel?,
    private val favorites: Set<String>,
    private val onSelect: (LiveChannel) -> Unit,
    private val onToggleFavorite: (String) -> Unit,
    private val compactList: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // Both click lambdas are remembered per callback and channel, so recompositions reuse
        // them; the favorite toggle passes only the id.
        val onSelectChannel = remember(onSelect, channel) { { onSelect(channel) } }
        val onToggleFavoriteChannel = remember(onToggleFavorite, channel) { { onToggleFavorite(channel.id) } }
        LiveChannelCard(
            channel = channel,
            selected = selectedChannel?.id == channel.id,
            isFavorite = favorites.contains(channel.id),
            onClick = onSelectChannel,
            onToggleFavorite = onToggleFavoriteChannel,
        )
        // Gap after each card: 3 dp in compact mode, otherwise 8 dp.
        Spacer(Modifier.height(if (compactList) 3.dp else 8.dp))
    }
}
