/*
 * Two Robolectric checks of MainActivity start-up. The first freezes the Compose clock to see the
 * splash, then advances it two seconds to reach the login form. The second creates the activity
 * twice over seeded favorites and a seeded cache directory: the first creation erases both, and
 * the second leaves the reseeded state alone.
 */
package com.lantevik.app

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashThenLoginScreen() {
        // With autoAdvance off, time moves only through advanceTimeBy, so the splash cannot end
        // before these first assertions.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("N E O").assertExists()
        rule.onNodeWithText("ACCESO TV NEO PLUS").assertDoesNotExist()
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("ACCESO TV NEO PLUS").assertExists()
        rule.onNodeWithText("Portal / URL").assertExists()
        rule.onNodeWithText("ENTRAR").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class DistributionGuardTest {
    @Test
    fun wipesNamedStateOnlyOnce() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val seed = {
            context.getSharedPreferences("movie_favorites", 0).edit().putBoolean("movie_1", true).commit()
            File(context.noBackupFilesDir, "tvneo_catalog_cache/a").apply { parentFile!!.mkdirs(); writeText("x") }
        }
        seed()
        // create() runs only onCreate, which is enough to trigger the wipe.
        Robolectric.buildActivity(MainActivity::class.java).create()
        assertFalse(context.getSharedPreferences("movie_favorites", 0).contains("movie_1"))
        // The whole cache directory is gone, not only the seeded file.
        assertFalse(File(context.noBackupFilesDir, "tvneo_catalog_cache").exists())
        seed()
        Robolectric.buildActivity(MainActivity::class.java).create()
        // Only the favorite is rechecked; getBoolean's false default makes a missing key fail the
        // assertion.
        assertEquals(true, context.getSharedPreferences("movie_favorites", 0).getBoolean("movie_1", false))
    }
}
