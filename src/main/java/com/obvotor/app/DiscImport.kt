/*
 * Copies a picked disc from a content URI into app-private storage as disc.iso. It writes to a
 * .part file first and renames it only after its length matches the source size, so callers get an
 * absolute path or null.
 */
package com.obvotor.app

import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

object DiscImport {
    const val EXTRA_DISC_PATH = "disc_path"

    // One copy at a time: a recreated activity's copy waits for the last one and then reuses it.
    @Synchronized
    @Throws(FileNotFoundException::class)
    fun importDisc(context: Context, uri: Uri): String? {
        // An unknown size (statSize gives -1) or an empty source returns null, since the length
        // check below needs a known positive size.
        val expected = context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
        if (expected <= 0L) return null

        val disc = File(context.filesDir, "disc.iso")
        // A disc.iso whose length equals the source size is taken as already imported, and the
        // copy is skipped.
        if (disc.exists() && disc.length() == expected) return disc.absolutePath

        val part = File(context.filesDir, "disc.iso.part")
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(part).use { output -> input.copyTo(output, 1024 * 1024) }
        } ?: return null

        // A copy of the wrong length is deleted, so a partial file is never renamed into place.
        if (part.length() != expected) { part.delete(); return null }
        if (disc.exists()) disc.delete()
        if (!part.renameTo(disc)) return null
        return disc.absolutePath
    }
}
