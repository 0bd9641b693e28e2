/*
 * Cleanup for the mini player's disposable effect: it detaches the lifecycle observer and the
 * player listener, then may tear down the preview player.
 */
package com.lantevik.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer

class MiniPlayerPanelOnDispose(
    private val activity: ComponentActivity?,
    private val lifecycleObserver: LifecycleEventObserver,
    private val previewPlayer: ExoPlayer,
    private val playerListener: MiniPlayerPanelPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.lifecycle?.removeObserver(lifecycleObserver)
        previewPlayer.removeListener(playerListener)
        // The player is stopped, cleared and released only when unregisterPreview returns true;
        // otherwise it is left as it is.
        if (LivePlayerHandoff.unregisterPreview(previewPlayer)) {
            previewPlayer.playWhenReady = false
            previewPlayer.stop()
            previewPlayer.clearMediaItems()
            previewPlayer.release()
        }
    }
}
