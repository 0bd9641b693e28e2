/*
 * Carries one fully validated update offer from the checker to its callers.
 */
package com.lantevik.app

data class TVNeoUpdateInfo(
    val version: String,
    val versionCode: Int,
    val downloadUrl: String,
    val sha256: String,
    val mandatory: Boolean
)
