/*
 * Drives MainActivity end to end under Robolectric at 1280x720 dp against the Stubs.portal server,
 * and against a local server whose catalog requests all fail. It covers login and its errors, the
 * profile list with cached catalogs, live favorites, section switching on wide and phone layouts,
 * and the settings refresh and clear actions. Helpers read on-screen text from the semantics tree,
 * wait for text, and fill the login form by field label. Assertions cross-check the UI against
 * AccountStore, both catalog caches and the tvneo_login preferences.
 */
package com.lantevik.app

import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The star projections let these helpers extend a compose rule for any activity.
 */
private typealias Rule_ = AndroidComposeTestRule<*, *>

/**
 * A getter, so each use fetches the application context at that moment.
 */
private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

/** All texts on screen in tree order, so a count reads as "5 CANALES". */
private fun Rule_.texts() = onAllNodes(hasText("", substring = true), true).fetchSemanticsNodes()
    .joinToString(" ") { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString() }

/**
 * Waits up to 15 000 ms through idleUntil. The check is a substring test on the joined texts, so
 * "CANALES" also matches "5 CANALES". On failure the message lists every text on screen.
 */
private fun Rule_.await(text: String) = assertTrue("no \"$text\" in: ${texts()}", idleUntil(15_000) { text in texts() })

/**
 * Several nodes can share a label, so this taps the first one in tree order.
 */
private fun Rule_.click(text: String) = onAllNodes(hasText(text)).onFirst().performClick()

/**
 * Moves the test clock 2 000 ms ahead, then waits until the login button shows.
 */
private fun Rule_.splashDone() {
    mainClock.advanceTimeBy(2_000)
    await("ENTRAR")
}

/**
 * Finds each editable field by its label, replaces its text, taps ENTRAR and waits for expect.
 * That is CANALES on home by default, or an error message.
 */
private fun Rule_.login(user: String, pass: String, portal: String = Stubs.portal.url, expect: String = "CANALES") {
    listOf("Usuario" to user, "Contraseña" to pass, "Portal / URL" to portal).forEach { (field, value) ->
        onNode(hasSetTextAction() and hasText(field)).performTextReplacement(value)
    }
    onNodeWithText("ENTRAR").performClick()
    await(expect)
}

/** A portal whose login answers Active while every catalog request fails. */
private val downHits = java.util.concurrent.atomic.AtomicInteger()
/**
 * Lazy, so one server per test process binds a free loopback port (port 0 lets the system pick
 * it).
 */
private val catalogDownPortal by lazy {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // Every request increments downHits. A query containing "action=" gets a 500 with no body
    // (length -1), while any other request gets 200 with an Active user status, so login passes
    // but the catalog does not.
    server.createContext("/") { ex ->
        downHits.incrementAndGet()
        val body = """{"user_info":{"status":"Active"}}""".toByteArray()
        if ("action=" in ex.requestURI.rawQuery.orEmpty()) ex.sendResponseHeaders(500, -1)
        else ex.sendResponseHeaders(200, body.size.toLong()).also { ex.responseBody.write(body) }
        ex.close()
    }
    server.start()
    "http://127.0.0.1:${server.address.port}"
}

/**
 * Synchronizes on the log list itself while counting the requests for get_live_streams.
 */
private fun liveRequests() = synchronized(Stubs.portal.log) { Stubs.portal.log.count { "get_live_streams" in it } }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class AppFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val applier = SnapshotApplier()

    @Test
    fun loginReachesHomeAndStoresAccountAndCatalog() {
        rule.splashDone()
        rule.login("demo", "demo123")
        // The home counts come from the stub catalog: 5 channels, 5 movies and 3 series.
        assertTrue(rule.texts(), "5 CANALES 5 PELÍCULAS 3 SERIES" in rule.texts())
        val account = AccountStore.getAccounts(ctx).single()
        assertEquals(listOf(Stubs.portal.url, "demo", "demo123"), listOf(account.portal, account.user, account.pass))
        // Checked inside idleUntil rather than read once, so a snapshot written after home appears
        // still counts.
        assertTrue(idleUntil { CatalogSnapshotCache.read(ctx, Stubs.portal.url, "demo") != null })
        assertNotNull(CatalogDiskCache.read(ctx, Stubs.portal.url, "demo", "live_streams"))
    }

    @Test
    fun loginErrorsStayOnLoginScreen() {
        rule.splashDone()
        // Submitting the empty form shows the validation message without any request.
        rule.onNodeWithText("ENTRAR").performClick()
        rule.await("Completá usuario, contraseña y portal")
        rule.login("old", "old123", expect = "Usuario inválido, vencido o sin conexión")
        // A loopback portal on port 9 gives the connection error instead of the invalid-user one.
        rule.login("demo", "demo123", "http://127.0.0.1:9", "No se pudo conectar. Revisá portal, usuario o internet.")
        rule.onNodeWithText("ACCESO TV NEO PLUS").assertExists()
        // None of the three failed logins saved an account.
        assertTrue(AccountStore.getAccounts(ctx).isEmpty())
    }

    @Test
    fun profilesListAddDeleteAndSelectWithWarmCache() {
        // The clock is held so the app stays in the splash until both accounts and their snapshots
        // are seeded.
        rule.mainClock.autoAdvance = false
        // The cached snapshot has 2 channels and 1 movie, which is what profile a shows later.
        val cached = ParsedCatalogSnapshot(
            emptyList(), listOf(LiveChannel("1", "Uno", "1", ""), LiveChannel("2", "Dos", "1", "")),
            emptyList(), listOf(VodItem("9", "Nueve", "1", "mp4", "")), emptyList(), emptyList(),
        )
        // Account a points at the portal whose catalog always fails; b points at Stubs.portal.
        AccountStore.saveAccount(ctx, IptvAccount("a", "", catalogDownPortal, "demo", "demo123"))
        CatalogSnapshotCache.write(ctx, catalogDownPortal, "demo", cached)
        // Separates the two save times, so the profile order is fixed.
        Thread.sleep(5)
        AccountStore.saveAccount(ctx, IptvAccount("b", "", Stubs.portal.url, "demo", "demo123"))
        CatalogSnapshotCache.write(ctx, Stubs.portal.url, "demo", cached)
        rule.mainClock.advanceTimeBy(2_000)
        rule.mainClock.autoAdvance = true
        rule.await("Perfil 2")
        // Adding an account opens the login form with a link back to the profiles.
        rule.click("Agregar cuenta")
        rule.await("← Volver a perfiles")
        rule.click("← Volver a perfiles")
        rule.await("Perfil 2")
        // "b" was used last, so it is Perfil 1 and its "Eliminar" comes first.
        rule.click("Eliminar")
        rule.await("Borrar cuenta")
        // Cancelling the confirmation deletes nothing.
        rule.click("Cancelar")
        assertEquals(2, AccountStore.getAccounts(ctx).size)
        rule.click("Eliminar")
        // Two nodes read "Eliminar", so the dialog ancestor picks the confirm button.
        rule.onNode(hasText("Eliminar") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForIdle()
        assertEquals(listOf("a"), AccountStore.getAccounts(ctx).map { it.id })
        // Deleting b also dropped its catalog snapshot.
        assertNull(CatalogSnapshotCache.read(ctx, Stubs.portal.url, "demo"))
        assertTrue("Perfil 2" !in rule.texts())
        // Entering a shows its cached counts even though every live catalog request to its portal
        // fails.
        rule.click("Perfil 1")
        rule.await("2 CANALES 1 PELÍCULAS 0 SERIES")
        // Every catalog request failed: the cached lists stay.
        assertTrue(idleUntil { downHits.get() >= 7 })
        // The condition is never true, so this only spends the 1 000 ms limit, giving a late
        // failure time to change the screen before the recheck.
        idleUntil(1_000) { false }
        assertTrue(rule.texts(), "2 CANALES 1 PELÍCULAS 0 SERIES" in rule.texts())
    }

    @Test
    fun liveStarGoesThroughTheAppToMiLista() {
        rule.splashDone()
        rule.login("demo", "demo123")
        rule.onNodeWithText("VER LIVE").performClick()
        rule.await("TV EN VIVO")
        // The first star marks one channel, which is stored as a one-element live_favorites set in
        // tvneo_login.
        rule.click("☆")
        assertTrue(idleUntil { ctx.getSharedPreferences("tvneo_login", 0).getStringSet("live_favorites", null)?.size == 1 })
        rule.onNodeWithText("← Volver").performClick()
        rule.await("CANALES")
        // The rail entries are reached by content description.
        rule.onNodeWithContentDescription("Mi lista").performClick()
        rule.await("Canal favorito")
    }

    @Test
    fun wideScreenRailSwitchesSectionsAndLogsOut() {
        rule.splashDone()
        rule.login("demo", "demo123")
        // On the wide layout "Mi Lista" is not shown as text.
        assertTrue("Mi Lista" !in rule.texts())
        rule.onNodeWithContentDescription("Películas").performClick()
        rule.await("5 títulos disponibles")
        rule.onNodeWithContentDescription("Series").performClick()
        rule.await("3 series disponibles")
        // Logging out returns to the profile list, because the account stays saved.
        rule.onNodeWithContentDescription("Cerrar sesión").performClick()
        rule.await("Perfil 1")
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    @OptIn(ExperimentalTestApi::class)
    fun phoneBottomBarSwitchesSections() {
        rule.splashDone()
        rule.login("demo", "demo123")
        // The phone layout has no logout entry.
        rule.onNodeWithContentDescription("Cerrar sesión").assertDoesNotExist()
        rule.click("Pelis")
        rule.await("5 títulos disponibles")
        rule.click("Inicio")
        rule.await("CANALES")
        // A remote: focus moves right onto Series and select opens it; the button keeps its focus.
        val series = rule.onNode(hasText("Series") and hasClickAction())
        // Records the Series button's width before it is selected, to compare after.
        val width = series.fetchSemanticsNode().boundsInRoot.width
        rule.onNode(hasText("Pelis") and hasClickAction()).requestFocus()
        // Key presses on the root reach whichever node holds focus.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionRight); pressKey(Key.DirectionCenter) }
        rule.await("3 series disponibles")
        assertTrue(series.fetchSemanticsNode().boundsInRoot.width > width)
    }

    @Test
    fun settingsRefreshAndClearSavedLogin() {
        rule.splashDone()
        rule.login("demo", "demo123")
        val prefs = ctx.getSharedPreferences("tvneo_login", 0)
        // Seeded so the clear action below can be checked to remove favorites.
        prefs.edit().putStringSet("live_favorites", setOf("101")).commit()
        assertTrue(idleUntil { CatalogSnapshotCache.read(ctx, Stubs.portal.url, "demo") != null })
        Thread.sleep(200)
        // Baseline count of live requests, so the refresh can be detected by a rise.
        val before = liveRequests()
        rule.onNodeWithContentDescription("Ajustes").performClick()
        rule.click("Actualizar canales, películas y series")
        assertTrue(idleUntil { liveRequests() > before })
        rule.await("CANALES")
        rule.onNodeWithContentDescription("Ajustes").performClick()
        rule.click("Borrar login guardado")
        // Cancelling keeps both the account and the favorites.
        rule.click("CANCELAR")
        assertEquals(1, AccountStore.getAccounts(ctx).size)
        assertTrue(prefs.contains("live_favorites"))
        rule.click("Borrar login guardado")
        // Confirming removes the account, both catalog caches and the favorites, and returns to
        // the login screen.
        rule.click("BORRAR")
        rule.await("ACCESO TV NEO PLUS")
        assertTrue(AccountStore.getAccounts(ctx).isEmpty())
        assertNull(CatalogSnapshotCache.read(ctx, Stubs.portal.url, "demo"))
        assertNull(CatalogDiskCache.read(ctx, Stubs.portal.url, "demo", "live_streams"))
        assertTrue(!prefs.contains("live_favorites"))
    }
}
