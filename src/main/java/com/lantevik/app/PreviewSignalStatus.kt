/*
 * Playback signal state reported for a live preview.
 */
package com.lantevik.app

enum class PreviewSignalStatus { UNKNOWN, LIVE, WAITING }
