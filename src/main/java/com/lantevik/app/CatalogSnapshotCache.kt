/*
 * Saves a parsed catalog to a binary file under noBackupFilesDir and reads it back, with one
 * directory per account named by a hash of portal and user. write puts out two header ints and
 * then six sections in a fixed order; each section is a count followed by records made of
 * int-length-prefixed strings. read checks the header and consumes the sections in the same order,
 * so each writeX/readX pair must list the same fields in the same order. During read, any
 * exception or failed require yields null. write discards its failures.
 */
package com.lantevik.app

import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Locale

/**
 * Binary on-disk snapshot of the parsed catalog, stored per account.
 */
internal object CatalogSnapshotCache {
    private const val ROOT_DIR = "tvneo_catalog_snapshot"
    private const val FILE_NAME = "catalog_v1.bin"
    private const val MAGIC = 0x54564E50 // TVNP
    private const val VERSION = 1
    /**
     * Limits each string's encoded byte length. On read, a corrupt length outside 0..4 MiB fails
     * before any buffer is allocated.
     */
    private const val MAX_STRING_BYTES = 4 * 1024 * 1024
    /**
     * Limits every section's record count in the same way, on both write and read.
     */
    private const val MAX_ITEMS = 100_000

    private fun accountKey(portal: String, user: String): String {
        val raw = portal.trim().removeSuffix("/") + "|" + user.trim().lowercase(Locale.ROOT)
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }

    private fun snapshotFile(context: Context, portal: String, user: String): File {
        // Keeping every account in its own directory lets clearAccount remove it in one recursive
        // delete.
        val accountDir = File(File(context.noBackupFilesDir, ROOT_DIR), accountKey(portal, user))
        return File(accountDir, FILE_NAME)
    }

    fun read(
        context: Context,
        portal: String,
        user: String,
        maxAgeMs: Long = CatalogDiskCache.MAX_AGE_MS
    ): ParsedCatalogSnapshot? {
        val file = snapshotFile(context, portal, user)
        if (!file.isFile) return null
        // Age comes from the file's modification time, which write sets on each successful save.
        val age = System.currentTimeMillis() - file.lastModified()
        // A negative age means the timestamp is in the future, and it is treated as stale just
        // like an age beyond maxAgeMs.
        if (age < 0L || age > maxAgeMs) return null
        // An EOF, an I/O error or a failed require all turn into null here, so a truncated or
        // unrelated file reads the same as no snapshot.
        return runCatching {
            DataInputStream(BufferedInputStream(file.inputStream())).use { input ->
                require(input.readInt() == MAGIC)
                require(input.readInt() == VERSION)
                // Named arguments are evaluated in the order written, so the sections are read in
                // the same order write emits them.
                ParsedCatalogSnapshot(
                    liveCategories = readLiveCategories(input),
                    liveChannels = readLiveChannels(input),
                    vodCategories = readVodCategories(input),
                    vodItems = readVodItems(input),
                    seriesCategories = readSeriesCategories(input),
                    seriesItems = readSeriesItems(input)
                )
            }
        }.getOrNull()
    }

    fun write(context: Context, portal: String, user: String, snapshot: ParsedCatalogSnapshot) {
        runCatching {
            val file = snapshotFile(context, portal, user)
            // The directory must exist before the temporary file can be opened.
            file.parentFile?.mkdirs()
            // Written to a temporary file first, then moved over the snapshot.
            val temp = File(file.parentFile, "${file.name}.tmp")
            DataOutputStream(BufferedOutputStream(temp.outputStream())).use { output ->
                output.writeInt(MAGIC)
                output.writeInt(VERSION)
                writeLiveCategories(output, snapshot.liveCategories)
                writeLiveChannels(output, snapshot.liveChannels)
                writeVodCategories(output, snapshot.vodCategories)
                writeVodItems(output, snapshot.vodItems)
                writeSeriesCategories(output, snapshot.seriesCategories)
                writeSeriesItems(output, snapshot.seriesItems)
            }
            // Clears the target so the rename does not depend on how the platform handles an
            // existing destination.
            if (file.exists()) file.delete()
            // If the rename fails, the data is copied over the target and the temporary file is
            // removed.
            if (!temp.renameTo(file)) {
                temp.copyTo(file, overwrite = true)
                temp.delete()
            }
        }
    }

    fun clearAccount(context: Context, portal: String, user: String) {
        runCatching { snapshotFile(context, portal, user).parentFile?.deleteRecursively() }
    }

    /**
     * Writes the byte length and then the bytes; for example, "abc" takes 4 + 3 = 7 bytes. A
     * string that is too long throws, and the whole write is abandoned.
     */
    private fun DataOutputStream.writeString(value: String) {
        val bytes = value.toByteArray()
        require(bytes.size <= MAX_STRING_BYTES)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readString(): String {
        val size = readInt()
        require(size in 0..MAX_STRING_BYTES)
        val bytes = ByteArray(size)
        // readFully throws EOFException when the file ends early, and read turns that into null.
        readFully(bytes)
        return String(bytes)
    }

    private fun DataOutputStream.writeCount(size: Int) {
        require(size in 0..MAX_ITEMS)
        writeInt(size)
    }

    private fun DataInputStream.readCount(): Int {
        val size = readInt()
        require(size in 0..MAX_ITEMS)
        return size
    }

    private fun writeLiveCategories(output: DataOutputStream, values: List<LiveCategory>) {
        output.writeCount(values.size)
        values.forEach { value -> output.writeString(value.id); output.writeString(value.name) }
    }

    private fun readLiveCategories(input: DataInputStream): List<LiveCategory> {
        // List calls the lambda once per index in order, and the two reads inside run left to
        // right: id and then name.
        return List(input.readCount()) { LiveCategory(input.readString(), input.readString()) }
    }

    private fun writeLiveChannels(output: DataOutputStream, values: List<LiveChannel>) {
        output.writeCount(values.size)
        values.forEach { value ->
            output.writeString(value.id)
            output.writeString(value.name)
            output.writeString(value.categoryId)
            output.writeString(value.logo)
        }
    }

    private fun readLiveChannels(input: DataInputStream): List<LiveChannel> {
        return List(input.readCount()) {
            // These arguments are positional, so their order must match both LiveChannel's
            // constructor and the field order in writeLiveChannels.
            LiveChannel(input.readString(), input.readString(), input.readString(), input.readString())
        }
    }

    private fun writeVodCategories(output: DataOutputStream, values: List<VodCategory>) {
        output.writeCount(values.size)
        values.forEach { value -> output.writeString(value.id); output.writeString(value.name) }
    }

    private fun readVodCategories(input: DataInputStream): List<VodCategory> {
        return List(input.readCount()) { VodCategory(input.readString(), input.readString()) }
    }

    private fun writeVodItems(output: DataOutputStream, values: List<VodItem>) {
        output.writeCount(values.size)
        values.forEach { value ->
            output.writeString(value.id)
            output.writeString(value.name)
            output.writeString(value.categoryId)
            output.writeString(value.extension)
            output.writeString(value.poster)
        }
    }

    private fun readVodItems(input: DataInputStream): List<VodItem> {
        return List(input.readCount()) {
            // Five strings per record, in the order id, name, categoryId, extension, poster,
            // matching writeVodItems.
            VodItem(input.readString(), input.readString(), input.readString(), input.readString(), input.readString())
        }
    }

    private fun writeSeriesCategories(output: DataOutputStream, values: List<SeriesCategory>) {
        output.writeCount(values.size)
        values.forEach { value -> output.writeString(value.id); output.writeString(value.name) }
    }

    private fun readSeriesCategories(input: DataInputStream): List<SeriesCategory> {
        return List(input.readCount()) { SeriesCategory(input.readString(), input.readString()) }
    }

    private fun writeSeriesItems(output: DataOutputStream, values: List<SeriesItem>) {
        output.writeCount(values.size)
        values.forEach { value ->
            output.writeString(value.id)
            output.writeString(value.name)
            output.writeString(value.categoryId)
            output.writeString(value.poster)
        }
    }

    private fun readSeriesItems(input: DataInputStream): List<SeriesItem> {
        return List(input.readCount()) {
            // This is the last section. Bytes after it are not inspected.
            SeriesItem(input.readString(), input.readString(), input.readString(), input.readString())
        }
    }
}
