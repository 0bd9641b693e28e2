/*
 * Keeps a list of IPTV login profiles and the id of the selected one as two strings in one private
 * SharedPreferences file, each passed through SecureStore.encrypt before it is written. Every
 * public read first runs a migration that pulls profiles from older preference files. Each list
 * change follows read-modify-write: load the full list, edit it, and hand the whole list to
 * persist, which rewrites both blobs together and then wipes the legacy credentials. Profiles read
 * back are filtered for blank required fields and ordered most recently used first.
 */
package com.lantevik.app

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

object AccountStore {
    private const val PREFS_SECURE = "tvneo_accounts_secure_v1"
    private const val PREFS_LEGACY = "tvneo_accounts"
    private const val KEY_ACCOUNTS_BLOB = "accounts_blob"
    private const val KEY_SELECTED_BLOB = "selected_blob"

    private fun securePrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_SECURE, Context.MODE_PRIVATE)

    fun getAccounts(context: Context): List<IptvAccount> {
        ensureMigrated(context)
        val blob = securePrefs(context).getString(KEY_ACCOUNTS_BLOB, "").orEmpty()
        // A null from decrypt is read as an empty list, and parseAccounts also returns an empty
        // list for malformed JSON.
        return parseAccounts(SecureStore.decrypt(blob) ?: "[]")
    }

    fun getSelectedAccount(context: Context): IptvAccount? {
        ensureMigrated(context)
        val selectedId = securePrefs(context).getString(KEY_SELECTED_BLOB, "").orEmpty()
            .let { SecureStore.decrypt(it) }
            .orEmpty()
        val accounts = getAccounts(context)
        // The fallback is the first account, which after parseAccounts sorting is the most
        // recently used one; the result is null only when there are no accounts.
        return accounts.firstOrNull { it.id == selectedId } ?: accounts.firstOrNull()
    }

    fun saveAccount(context: Context, account: IptvAccount) {
        val accounts = getAccounts(context).toMutableList()
        // A blank name falls back to the untrimmed user, and stamping lastUsedAt makes this
        // account sort first on the next read.
        val cleanAccount = account.copy(
            name = account.name.ifBlank { account.user },
            portal = cleanPortal(account.portal),
            user = account.user.trim(),
            pass = account.pass.trim(),
            lastUsedAt = System.currentTimeMillis(),
        )
        // An existing id is replaced in place and a new one is appended; either way the saved
        // account becomes the selected one.
        val index = accounts.indexOfFirst { it.id == cleanAccount.id }
        if (index >= 0) {
            accounts[index] = cleanAccount
        } else {
            accounts.add(cleanAccount)
        }
        persist(context, accounts, cleanAccount.id)
    }

    fun saveOrCreateAccount(context: Context, name: String, portal: String, user: String, pass: String): IptvAccount {
        val existing = getAccounts(context).firstOrNull { cleanPortal(it.portal).equals(cleanPortal(portal), ignoreCase = true) && it.user.equals(user.trim(), ignoreCase = true) }
        val account = IptvAccount(
            id = existing?.id ?: makeId(),
            name = name.ifBlank { user.trim().ifBlank { "Perfil IPTV" } },
            portal = cleanPortal(portal),
            user = user.trim(),
            pass = pass.trim(),
            createdAt = existing?.createdAt ?: System.currentTimeMillis(),
            lastUsedAt = System.currentTimeMillis(),
        )
        saveAccount(context, account)
        return account
    }

    fun selectAccount(context: Context, accountId: String) {
        val accounts = getAccounts(context).map { account ->
            if (account.id == accountId) account.copy(lastUsedAt = System.currentTimeMillis()) else account
        }
        persist(context, accounts, accountId)
    }

    fun deleteAccount(context: Context, accountId: String) {
        val accounts = getAccounts(context).filterNot { it.id == accountId }
        // Selection moves to the first remaining account, or to an empty id when none is left,
        // which getSelectedAccount resolves to its first-account fallback.
        persist(context, accounts, accounts.firstOrNull()?.id.orEmpty())
    }

    fun clearAll(context: Context) {
        // Removing the blob key makes the next read run migration again, but the legacy
        // credentials are cleared here too, so that run finds nothing to import.
        securePrefs(context).edit().clear().apply()
        clearLegacySecrets(context)
    }

    fun makeId(): String = "acc_" + System.currentTimeMillis()

    fun cleanPortal(raw: String): String = raw.trim().removeSuffix("/").replace(" ", "")

    private fun persist(context: Context, accounts: List<IptvAccount>, selectedId: String) {
        val array = JSONArray()
        accounts.forEach { account ->
            array.put(
                JSONObject()
                    .put("id", account.id)
                    .put("name", account.name)
                    .put("portal", account.portal)
                    .put("user", account.user)
                    .put("pass", account.pass)
                    .put("createdAt", account.createdAt)
                    .put("lastUsedAt", account.lastUsedAt)
            )
        }
        // Both blobs go through one editor so they are committed together; apply writes to disk
        // asynchronously.
        securePrefs(context).edit()
            .putString(KEY_ACCOUNTS_BLOB, SecureStore.encrypt(array.toString()))
            .putString(KEY_SELECTED_BLOB, SecureStore.encrypt(selectedId))
            .apply()
        clearLegacySecrets(context)
    }

    private fun parseAccounts(raw: String): List<IptvAccount> {
        return try {
            // Any exception, including an element that is not an object, discards the whole list.
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val item = array.getJSONObject(index)
                IptvAccount(
                    id = item.optString("id"),
                    name = item.optString("name"),
                    portal = item.optString("portal"),
                    user = item.optString("user"),
                    pass = item.optString("pass"),
                    createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                    lastUsedAt = item.optLong("lastUsedAt", System.currentTimeMillis()),
                )
            }.filter { it.id.isNotBlank() && it.portal.isNotBlank() && it.user.isNotBlank() && it.pass.isNotBlank() }
                .sortedByDescending { it.lastUsedAt }
        } catch (_: Exception) {
            emptyList()
        }
    }

    // Moves accounts from the legacy plain preferences into the encrypted store once.
    private fun ensureMigrated(context: Context) {
        val secure = securePrefs(context)
        // The presence of the key, even holding an encrypted empty list, marks migration as done.
        if (secure.contains(KEY_ACCOUNTS_BLOB)) return
        val migrated = mutableListOf<IptvAccount>()
        val legacy = context.getSharedPreferences(PREFS_LEGACY, Context.MODE_PRIVATE)
        // The legacy JSON list is read first, so the single-login profiles added next are skipped
        // when they repeat a portal and user already imported.
        migrated += parseAccounts(legacy.getString("accounts_json", "[]") ?: "[]")
        addLegacyProfile(context, migrated, "tvneo_login", "portal")
        addLegacyProfile(context, migrated, "iptv", "url")
        // The stored selection is kept only if it names a migrated account; otherwise the first
        // migrated account is selected.
        val selected = legacy.getString("selected_account_id", "").orEmpty()
            .takeIf { id -> migrated.any { it.id == id } }
            ?: migrated.firstOrNull()?.id.orEmpty()
        // Persisting even an empty list writes the blob key, so the check above stops later runs.
        persist(context, migrated, selected)
    }

    private fun addLegacyProfile(context: Context, output: MutableList<IptvAccount>, prefsName: String, portalKey: String) {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val portal = prefs.getString(portalKey, "").orEmpty()
        val user = prefs.getString("user", "").orEmpty()
        val pass = prefs.getString("pass", "").orEmpty()
        if (portal.isBlank() || user.isBlank() || pass.isBlank()) return
        if (output.any { cleanPortal(it.portal).equals(cleanPortal(portal), ignoreCase = true) && it.user.equals(user.trim(), ignoreCase = true) }) return
        // The size suffix keeps ids distinct when both legacy profiles are added within the same
        // millisecond.
        output += IptvAccount(
            id = makeId() + "_" + output.size,
            name = user.trim(),
            portal = cleanPortal(portal),
            user = user.trim(),
            pass = pass.trim(),
        )
    }

    private fun clearLegacySecrets(context: Context) {
        // The whole legacy file is cleared, including its selection, while only the credential
        // keys are removed from the other two files.
        context.getSharedPreferences(PREFS_LEGACY, Context.MODE_PRIVATE).edit().clear().apply()
        context.getSharedPreferences("tvneo_login", Context.MODE_PRIVATE).edit()
            .remove("portal")
            .remove("user")
            .remove("pass")
            .apply()
        context.getSharedPreferences("iptv", Context.MODE_PRIVATE).edit()
            .remove("url")
            .remove("user")
            .remove("pass")
            .apply()
    }
}
