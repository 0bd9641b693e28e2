/*
 * Exercises the update check against a local HTTPS server run by update_server.py, which serves a
 * temp manifest file that each test rewrites from stubs/update-manifest.json. Before the server
 * starts, UpdateStub makes HttpsURLConnection trust only the bundled certificate. It also counts
 * requests for android-latest.json from the server log. UpdateTest drives the dialog shown by
 * MainActivity through postponing, the throttle and a mandatory update. UpdateRejectionTest calls
 * TVNeoUpdateChecker directly with manifests broken one field at a time and expects nothing to be
 * offered. After each test the manifest becomes an empty object.
 */
package com.lantevik.app

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** One update stand-in per JVM (port 443) serving a temp copy of the manifest that tests rewrite. */
private object UpdateStub {
    /**
     * Its path is handed to the server, so rewriting the file changes what the next fetch returns
     * without restarting the process.
     */
    val manifest: File = File.createTempFile("update-manifest", ".json").apply { deleteOnExit() }
    /**
     * Lazy, so trust setup and the process start happen once; serve writes the manifest before
     * touching this, so the first fetch already sees it.
     */
    val server by lazy {
        val cert = File("stubs/updates-cert.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        val keys = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("updates", cert) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        // Replaces the process-wide default factory; it must be set before any HTTPS request to
        // the server.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
        StubServer("stubs/update_server.py", "--manifest", manifest.path)
    }

    fun serve(edit: JSONObject.() -> Unit = {}) {
        // Each call starts from the baseline file, so edits from earlier calls never accumulate.
        manifest.writeText(JSONObject(File("stubs/update-manifest.json").readText()).apply(edit).toString())
        server
    }

    /**
     * The log is shared by every test in the JVM, so callers compare against a count taken earlier
     * rather than an absolute number.
     */
    fun requests() = synchronized(server.log) { server.log.count { "android-latest.json" in it } }
}

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val applier = SnapshotApplier()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = context.getSharedPreferences("tvneo_updates", Context.MODE_PRIVATE)

    // Leaves nothing on offer for the other test classes of this JVM.
    @After
    fun offerNothing() = UpdateStub.manifest.writeText("{}")

    /**
     * Blocks the test thread on the suspending check; null means nothing is offered.
     */
    private fun check() = runBlocking { TVNeoUpdateChecker.checkIfAvailable(context) }

    private fun showDialog() {
        rule.mainClock.advanceTimeBy(2_000) // past the splash
        // The result is ignored; the next assertExists fails if the dialog never appeared.
        idleUntil { rule.onAllNodesWithText("Actualización disponible").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("TV NEO PLUS 1.2.0 está disponible", substring = true).assertExists()
    }

    /**
     * The log is filled on another thread, so a request can appear shortly after the check
     * returns.
     */
    private fun assertRequested(before: Int) = assertEquals(true, idleUntil(2_000) { UpdateStub.requests() > before })

    @Test
    fun offeredThenPostponedForTheDay() {
        UpdateStub.serve()
        showDialog()
        rule.onNodeWithText("Ahora no").performClick()
        rule.onNodeWithText("Actualización disponible").assertDoesNotExist()
        // Dismissing records the offered version code, 40 in the baseline manifest.
        assertEquals(40, prefs.getInt("last_prompt_code", -1))
        // 6 h throttle: right after a successful check nothing is requested.
        val before = UpdateStub.requests()
        assertNull(check())
        // Gives any stray request time to reach the log before the count is compared.
        Thread.sleep(300)
        assertEquals(before, UpdateStub.requests())
        // Past the throttle the manifest is fetched again, but version 40 stays postponed.
        prefs.edit().remove("last_successful_check").commit()
        assertNull(check())
        assertRequested(before)
    }

    @Test
    fun mandatoryCannotBeDismissedAndDownloadOpensTheUrl() {
        UpdateStub.serve { put("mandatory", true) }
        showDialog()
        rule.onNodeWithText("Ahora no").assertDoesNotExist()
        // Back is pressed on the main thread through the dialog's dispatcher; a mandatory dialog
        // must stay open.
        rule.runOnUiThread { (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Actualización disponible").assertExists()
        rule.onNodeWithText("Descargar actualización").performClick()
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://updates.example/downloads/tvneo-plus-1.2.0.apk", intent.dataString)
        // Opening the download leaves the mandatory dialog showing.
        rule.onNodeWithText("Actualización disponible").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdateRejectionTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun offerNothing() = UpdateStub.manifest.writeText("{}")

    @Test
    fun manifestFailingAnyCheckOffersNothing() {
        // Each edit breaks one field: another package, a signer digest with its first byte
        // changed, a download host other than the manifest's, a malformed digest, and a lower
        // version code.
        val rejected = listOf<JSONObject.() -> Unit>(
            { put("packageName", "com.other.app") },
            { put("signerSha256", "00" + getString("signerSha256").drop(2)) },
            { put("downloadUrl", "https://mirror.example/downloads/tvneo-plus-1.2.0.apk") },
            { put("sha256", "not-a-digest") },
            { put("versionCode", 30) },
        )
        for (edit in rejected) {
            UpdateStub.serve(edit)
            // Clearing the prefs removes throttle and postponement, so each check really fetches.
            context.getSharedPreferences("tvneo_updates", 0).edit().clear().commit()
            val before = UpdateStub.requests()
            assertNull(runBlocking { TVNeoUpdateChecker.checkIfAvailable(context) })
            // Confirms that the fetch happened, so the null above is a rejection rather than a
            // skipped check.
            assertEquals(true, idleUntil(2_000) { UpdateStub.requests() > before })
        }
        // The unedited manifest must still be offered, which shows that each edit alone caused its
        // rejection.
        UpdateStub.serve()
        context.getSharedPreferences("tvneo_updates", 0).edit().clear().commit()
        assertNotNull(runBlocking { TVNeoUpdateChecker.checkIfAvailable(context) })
    }
}
