/*
 * Player listener that clears the panel's shared connecting flag once the preview is really
 * playing. Both callbacks apply the same test, so the flag clears on whichever comes last, the
 * first frame or the READY state.
 */
package com.lantevik.app

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class MiniPlayerPanelPlayerListener(
    private val previewUrl: String,
    private val previewPlayer: ExoPlayer,
    private val previewRenderedFrame: MutableState<Boolean>,
    private val previewManifestChecked: MutableState<Boolean>,
    private val previewManifestStatus: MutableState<PreviewSignalStatus>,
    private val previewActiveUrl: MutableState<String>,
    private val previewConnecting: MutableState<Boolean>,
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        previewRenderedFrame.value = true
        // Clears only if the manifest check has finished, the status is LIVE or the active URL
        // differs from this listener's URL, and the player is READY.
        if (previewManifestChecked.value &&
            (previewManifestStatus.value == PreviewSignalStatus.LIVE || previewActiveUrl.value != previewUrl) &&
            previewPlayer.playbackState == Player.STATE_READY
        ) {
            previewConnecting.value = false
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY &&
            previewRenderedFrame.value &&
            previewManifestChecked.value &&
            (previewManifestStatus.value == PreviewSignalStatus.LIVE || previewActiveUrl.value != previewUrl)
        ) {
            previewConnecting.value = false
        }
    }
}
