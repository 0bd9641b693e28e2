/*
 * Exercises AccountStore and SecureStore under Robolectric with real SharedPreferences. It covers
 * saving, deduplicating, ordering, selecting, deleting and clearing accounts, a one-time migration
 * from three legacy preference files, and password encryption. Tests read the secure account
 * file's raw values directly to check that no plain password is ever written there.
 */
package com.lantevik.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountStoreTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private fun prefs(name: String) = ctx.getSharedPreferences(name, 0)
    private fun ids() = AccountStore.getAccounts(ctx).map { it.id }
    /**
     * Joins every raw value of the secure account file, so a substring check shows whether any
     * plain password text was written.
     */
    private fun rawStore() = prefs("tvneo_accounts_secure_v1").all.values.joinToString()

    @Test
    fun saveSelectDeleteAndClear() {
        // Portal and user carry spaces and a trailing slash; the later check on the last account
        // shows they are stored trimmed and without the slash.
        AccountStore.saveAccount(ctx, IptvAccount("a", "", " http://p1/ ", " ana ", "secretA"))
        // The sleeps keep the save times apart, so the newest-first order checked below is
        // deterministic.
        Thread.sleep(3)
        val b = AccountStore.saveOrCreateAccount(ctx, "", "http://p2", "Beto", "secretB")
        Thread.sleep(3)
        // This call uses the same portal and user as before, differing only in case and trailing
        // slash. It reuses b's id and replaces the password, instead of adding a third account.
        val again = AccountStore.saveOrCreateAccount(ctx, "", "HTTP://P2/", "beto", "newB")
        assertEquals(b.id, again.id)
        assertEquals(listOf(b.id, "a"), ids())
        // The selected account is the one saved again, and it holds the replacement password.
        assertEquals("newB", AccountStore.getSelectedAccount(ctx)!!.pass)
        val a = AccountStore.getAccounts(ctx).last()
        assertEquals(listOf("http://p1", "ana"), listOf(a.portal, a.user))
        // Matching "secret" covers both secretA and secretB.
        assertFalse(rawStore().contains("secret") || rawStore().contains("newB"))

        Thread.sleep(3)
        AccountStore.selectAccount(ctx, "a")
        assertEquals("a", AccountStore.getSelectedAccount(ctx)!!.id)
        // Deleting the selected account moves the selection to the one account that remains.
        AccountStore.deleteAccount(ctx, "a")
        assertEquals(b.id, AccountStore.getSelectedAccount(ctx)!!.id)
        AccountStore.clearAll(ctx)
        assertTrue(ids().isEmpty())
        assertNull(AccountStore.getSelectedAccount(ctx))
    }

    @Test
    fun migratesLegacyPreferencesOnceAndWipesThem() {
        // Two legacy accounts: x has lastUsedAt 2 and y has 1; y is also the legacy selection.
        val json = """[{"id":"x","name":"X","portal":"http://px","user":"ux","pass":"px1","lastUsedAt":2},
            {"id":"y","name":"Y","portal":"http://py","user":"uy","pass":"py1","lastUsedAt":1}]"""
        prefs("tvneo_accounts").edit().putString("accounts_json", json).putString("selected_account_id", "y").commit()
        // A single legacy login, plus a live_favorites set that must survive the migration.
        prefs("tvneo_login").edit().putString("portal", "http://pl/").putString("user", "ul").putString("pass", "pl1")
            .putStringSet("live_favorites", setOf("1")).commit()
        // The same portal and user as "x": not added twice.
        prefs("iptv").edit().putString("url", "HTTP://PX/").putString("user", "UX").putString("pass", "other").commit()

        val accounts = AccountStore.getAccounts(ctx)
        // The tvneo_login account comes first, then x and y. The iptv entry adds nothing, because
        // its portal and user match x once case and the slash are ignored.
        assertEquals(listOf("ul", "ux", "uy"), accounts.map { it.user })
        // The migrated portal loses its trailing slash, and x keeps its own password rather than
        // the iptv one.
        assertEquals(listOf("http://pl", "pl1", "px1"), listOf(accounts[0].portal, accounts[0].pass, accounts[1].pass))
        assertEquals("y", AccountStore.getSelectedAccount(ctx)!!.id)
        // The legacy account keys are wiped, while unrelated keys such as live_favorites stay.
        assertTrue(prefs("tvneo_accounts").all.isEmpty())
        assertEquals(setOf("live_favorites"), prefs("tvneo_login").all.keys)
        assertTrue(prefs("iptv").all.isEmpty())
        // Migrated passwords are encrypted like newly saved ones.
        assertFalse(rawStore().contains("px1") || rawStore().contains("pl1"))
        // Migration ran once: a legacy value written later is not picked up.
        prefs("iptv").edit().putString("url", "http://late").putString("user", "u").putString("pass", "p").commit()
        assertEquals(3, AccountStore.getAccounts(ctx).size)
    }

    @Test
    fun secureStoreDecryptsOwnBlobsAndPassesLegacyValues() {
        // decryptOrLegacy returns text that is not a blob unchanged, while decrypt returns null
        // for it. decrypt also returns null for a blob whose last four characters were altered.
        val blob = SecureStore.encrypt("clave")
        assertFalse(blob.contains("clave"))
        assertEquals("clave", SecureStore.decryptOrLegacy(blob))
        assertEquals("plain-legacy", SecureStore.decryptOrLegacy("plain-legacy"))
        assertNull(SecureStore.decrypt("plain-legacy"))
        assertNull(SecureStore.decrypt(blob.dropLast(4) + "AAAA"))
    }
}
