/*
 * Suspending function object that loads now/next EPG entries for the current channel's id with the
 * stored portal credentials; its scope argument is unused.
 */
package com.lantevik.app

import kotlinx.coroutines.CoroutineScope

internal class GuidePanelFreshEpg(
    private val portal: String,
    private val user: String,
    private val pass: String,
    private val currentChannel: LiveChannel,
) : suspend (CoroutineScope) -> List<EpgItem> {
    override suspend fun invoke(scope: CoroutineScope): List<EpgItem> =
        fetchEpgNowNext(portal, user, pass, currentChannel.id)
}
