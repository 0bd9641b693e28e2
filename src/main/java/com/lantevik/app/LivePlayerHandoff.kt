/*
 * Lets one ExoPlayer move between a preview PlayerView and a fullscreen PlayerView through
 * switchTargetView, so the stream stays open. register claims the player, bindPreview records the
 * preview view, and attach and returnToPreview move the surface between the views. If the preview
 * unregisters while fullscreen holds the player, its release waits for returnToPreview.
 */
package com.lantevik.app

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.lang.ref.WeakReference

object LivePlayerHandoff {
    private var player: ExoPlayer? = null
    private var channelId: String? = null
    private var previewView: WeakReference<PlayerView>? = null
    private var fullscreenView: WeakReference<PlayerView>? = null
    private var fullscreenAttached = false
    private var fullscreenPending = false
    private var releaseWhenFinished = false

    /**
     * Registering the same player again does nothing; a new player clears all view and fullscreen
     * state.
     */
    fun register(id: String, newPlayer: ExoPlayer) {
        if (player === newPlayer) return
        player = newPlayer
        channelId = id
        previewView = null
        fullscreenView = null
        fullscreenAttached = false
        fullscreenPending = false
        releaseWhenFinished = false
    }

    /**
     * A player other than the registered one is only attached to the view and is not tracked.
     */
    fun bindPreview(view: PlayerView, current: ExoPlayer) {
        if (player !== current) {
            view.player = current
            return
        }
        previewView = WeakReference(view)
        // While fullscreen holds the player, the preview view is recorded but not rebound.
        if (!fullscreenAttached && view.player !== current) {
            view.player = current
        }
    }

    fun isFullscreen(current: ExoPlayer): Boolean =
        player === current && (fullscreenAttached || fullscreenPending)

    fun expectFullscreen(current: ExoPlayer) {
        if (player === current) fullscreenPending = true
    }

    fun cancelFullscreen(current: ExoPlayer) {
        if (player === current && !fullscreenAttached) fullscreenPending = false
    }

    fun attach(id: String, target: PlayerView): ExoPlayer? {
        val current = player ?: return null
        // Refuses a different channel, a second fullscreen, or a player already marked for
        // release.
        if (channelId != id || fullscreenAttached || releaseWhenFinished) return null
        val source = previewView?.get()
        fullscreenAttached = true
        fullscreenPending = false
        fullscreenView = WeakReference(target)
        PlayerView.switchTargetView(current, source, target)
        return current
    }

    fun returnToPreview(fullscreen: PlayerView) {
        val current = player ?: return
        if (!fullscreenAttached) return
        // When release is pending, the new target is null, so no preview view receives the player
        // before it is stopped.
        PlayerView.switchTargetView(current, fullscreen, previewView?.get().takeUnless { releaseWhenFinished })
        if (current.playbackState == Player.STATE_READY && !current.playWhenReady) current.playWhenReady = true
        fullscreenAttached = false
        fullscreenPending = false
        fullscreenView = null
        if (releaseWhenFinished) {
            current.stop()
            current.release()
            player = null
            channelId = null
            previewView = null
            releaseWhenFinished = false
        }
    }

    /**
     * Returns false only when fullscreen still holds the player, which returnToPreview then stops
     * and releases.
     */
    fun unregisterPreview(current: ExoPlayer): Boolean {
        if (player !== current) return true
        previewView = null
        if (fullscreenAttached) {
            releaseWhenFinished = true
            return false
        }
        player = null
        channelId = null
        return true
    }
}
