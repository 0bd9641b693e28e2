package com.lantevik.app

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import java.util.Collections
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Starts a stand-in of stubs/ once per test JVM and keeps the request lines it logs. */
class StubServer(script: String, vararg args: String) {
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val url: String

    init {
        val process = ProcessBuilder("python3", script, *args).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val out = process.inputStream.bufferedReader()
        url = out.readLine()?.substringAfter(' ') ?: error("$script did not start")
        Thread { out.forEachLine { log += it } }.apply { isDaemon = true }.start()
    }

    fun requested(part: String) = synchronized(log) { log.any { part in it } }
}

object Stubs {
    val portal by lazy { StubServer("stubs/portal.py") }
}

/** Lets main-looper work (posts from worker threads, Coil results) run until [done] or the timeout. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}

/**
 * Applies main-thread snapshot writes (Coil's image states, effects' results) even when an earlier
 * test in this JVM left Compose's global apply loop stalled (its AndroidUiDispatcher post lost in
 * a looper reset); without it such a test hangs in "Compose did not get idle".
 */
class SnapshotApplier : ExternalResource() {
    private var handle: ObserverHandle? = null
    override fun before() {
        handle = Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } }
    }
    override fun after() {
        handle?.dispose()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
