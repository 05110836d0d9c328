package com.obvotor.app

import android.content.Context
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Import and export of the player's save data: the memory-card images plus
 * the quick-save states.
 *
 * Format: a plain zip with the same folder layout the data root uses.
 */
object SaveBackup {

    /** Only these folders are ever read or written: a backup stays a save
     *  backup, and a crafted file cannot reach other app data. */
    private val folders = listOf("memcards", "memcards-mods", "savestates")

    private fun dataRoot(context: Context): File =
        File(context.filesDir, ".obvotor")

    /** Write every save into a zip. Returns the number of files exported. */
    fun export(context: Context, out: OutputStream): Int {
        val root = dataRoot(context)
        var count = 0
        ZipOutputStream(out).use { zip ->
            for (folder in folders) {
                val dir = File(root, folder)
                if (!dir.isDirectory) continue
                dir.walkTopDown().filter { f -> f.isFile }.forEach { f ->
                    zip.putNextEntry(ZipEntry(f.relativeTo(root).invariantSeparatorsPath))
                    // The inner use closes only the file; the zip stream stays open for the next
                    // entry.
                    f.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                    count++
                }
            }
        }
        return count
    }

    /**
     * Replace the save data with the contents of a zip.
     *
     * Two guarantees: entries are only honoured inside the known save folders
     * (a zip's paths are untrusted), and the replacement is transactional —
     * the zip is staged fully before anything on disk is touched, so an
     * unreadable backup can never delete your saves first. Returns the number
     * of files imported; throws if the zip holds no saves.
     */
    fun restore(context: Context, input: InputStream): Int {
        val root = dataRoot(context)
        // Staging sits under the data root but outside the listed folders, so export never
        // includes it.
        val staging = File(root, "saves-import")
        // Clears anything left from an earlier interrupted import.
        staging.deleteRecursively()
        var count = 0
        try {
            ZipInputStream(input).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        val name = entry.name
                        // Any name containing "..", even inside a file name, is rejected.
                        if (name.startsWith("/") || name.contains("..")) {
                            throw IllegalArgumentException("unsafe path in the backup: $name")
                        }
                        if (folders.none { name.startsWith("$it/") }) {
                            throw IllegalArgumentException("not a Crash Twinsanity save backup: $name")
                        }
                        val dest = File(staging, name)
                        // Belt and braces for the traversal guard above.
                        if (!dest.canonicalPath.startsWith(staging.canonicalPath + File.separator)) {
                            throw IllegalArgumentException("unsafe path in the backup: $name")
                        }
                        dest.parentFile?.mkdirs()
                        // Reading from the zip stops at the end of the current entry, so only this
                        // file's bytes are copied.
                        dest.outputStream().use { zip.copyTo(it) }
                        count++
                    }
                    zip.closeEntry()
                    entry = zip.nextEntry
                }
            }
            // An empty zip, or one with only directory entries, fails here, before any live folder
            // is deleted.
            if (count <= 0) throw IllegalArgumentException("the backup holds no saves")

            // The backup is fully staged: swap it in place.
            for (folder in folders) File(root, folder).deleteRecursively()
            for (folder in folders) {
                val src = File(staging, folder)
                if (src.isDirectory) src.renameTo(File(root, folder))
            }
        } catch (t: Throwable) {
            staging.deleteRecursively()
            throw t
        }
        staging.deleteRecursively()
        return count
    }
}
