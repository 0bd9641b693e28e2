/*
 * Stores catalog text for each account as gzip files under the app's no-backup directory, with one
 * subdirectory per portal and user pair. A read accepts a file only when it is younger than a
 * maximum age, 24 hours by default, and a 7-day constant is also offered. A write goes to a temp
 * file before it replaces the target, and clearAccount removes everything for one account.
 */
package com.lantevik.app

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object CatalogDiskCache {
    private const val ROOT_DIR = "tvneo_catalog_cache"
    const val MAX_AGE_MS = 24L * 60L * 60L * 1000L
    const val FALLBACK_MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L

    private fun accountKey(portal: String, user: String): String {
        val raw = "${portal.trim().removeSuffix("/")}|${user.trim().lowercase(Locale.ROOT)}"
        return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun accountDir(context: Context, portal: String, user: String): File {
        return File(File(context.noBackupFilesDir, ROOT_DIR), accountKey(portal, user))
    }

    private fun cacheFile(context: Context, portal: String, user: String, name: String): File {
        // Every character other than letters, digits, underscore and hyphen becomes "_", so
        // "live/cats" is stored as "live_cats.json.gz".
        val safe = name.replace(Regex("[^A-Za-z0-9_-]"), "_")
        return File(accountDir(context, portal, user), "$safe.json.gz")
    }

    fun read(context: Context, portal: String, user: String, name: String, maxAgeMs: Long = MAX_AGE_MS): String? {
        val file = cacheFile(context, portal, user, name)
        if (!file.isFile) return null
        val age = System.currentTimeMillis() - file.lastModified()
        // A negative age, meaning a modification time in the future, counts as stale, as does
        // anything older than maxAgeMs.
        if (age < 0 || age > maxAgeMs) return null
        // Unreadable or corrupt gzip data and blank text all come back as null.
        return runCatching {
            GZIPInputStream(file.inputStream().buffered()).bufferedReader().use { it.readText() }
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    fun write(context: Context, portal: String, user: String, name: String, payload: String) {
        if (payload.isBlank()) return
        runCatching {
            val target = cacheFile(context, portal, user, name)
            target.parentFile?.mkdirs()
            val temp = File(target.parentFile, target.name + ".tmp")
            GZIPOutputStream(temp.outputStream().buffered()).bufferedWriter().use { it.write(payload) }
            // The target is deleted before the rename. If the rename still fails, the temp file is
            // copied over the target and then removed. Any exception in the whole write is
            // swallowed.
            if (target.exists()) target.delete()
            if (!temp.renameTo(target)) {
                temp.copyTo(target, overwrite = true)
                temp.delete()
            }
        }
    }

    fun clearAccount(context: Context, portal: String, user: String) {
        runCatching { accountDir(context, portal, user).deleteRecursively() }
    }
}
