/*
 * Tests LoginActivity's form by building the activity with Robolectric and filling its code-built
 * layout by child position. Each test gets a fresh activity and reads the iptv preferences, where
 * url, user and pass are stored. A blank field or rejected credentials must leave user unset and
 * start nothing; good ones save all three values, start MainActivity and finish the login screen.
 */
package com.lantevik.app

import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private val prefs = activity.getSharedPreferences("iptv", 0)

    /** Fills URL, Usuario and Contraseña (children 2..4 of the coded layout) and taps "▶ Entrar" (child 6). */
    private fun enter(url: String, user: String, pass: String) {
        // Views are reached by index, so reordering the form's children breaks these tests without
        // any compile error.
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        listOf(url, user, pass).forEachIndexed { i, text -> (root.getChildAt(2 + i) as EditText).setText(text) }
        root.getChildAt(6).performClick()
    }

    @Test
    fun emptyFieldsAsksToCompleteThem() {
        // A password of only spaces is treated as missing, so nothing is saved.
        enter(Stubs.portal.url, "demo", "  ")
        assertEquals("Completa todos los campos", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("user", null))
    }

    @Test
    fun goodCredentialsAreSavedAndOpenMainActivity() {
        enter(Stubs.portal.url, "demo", "demo123")
        // The started activity is waited for instead of being read right after the click.
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(listOf(Stubs.portal.url, "demo", "demo123"), listOf("url", "user", "pass").map { prefs.getString(it, null) })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun badCredentialsShowTheErrorAndSaveNothing() {
        enter(Stubs.portal.url, "demo", "wrong")
        // Rejection is reported by a toast; once it appears, the test checks that nothing was
        // saved and nothing was started.
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("Error: datos incorrectos o servidor caído", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("user", null))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
