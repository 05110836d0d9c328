/*
 * Keeps one disc-image URI in the private preferences file "rom". pickerIntent opens the system
 * picker over all file types, accept checks the picked file's display name before saving its URI,
 * and get reads the URI back on later launches. Each accepted pick replaces the one before it.
 */
package com.obvotor.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns

/**
 * Remembers the user's chosen disc image: it is picked via the Storage Access
 * Framework and kept as a persisted URI.
 */
object RomStore {
    private const val PREFS = "rom"
    private const val KEY_URI = "uri"

    // Accepted disc image file extensions.
    private val DISC_EXTENSIONS = listOf(".iso", ".bin", ".img")

    /**
     * Returns null until accept has stored a URI.
     */
    fun get(context: Context): Uri? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_URI, null)
            ?.let(Uri::parse)

    /** ACTION_OPEN_DOCUMENT over everything; the pick is filtered by extension
     *  in [accept]. */
    fun pickerIntent(): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /** Persists read access to [uri] if it names a disc image; true on success. */
    fun accept(context: Context, uri: Uri): Boolean {
        // The pick is rejected if the provider gives no name, or if the query returns null or has
        // no rows.
        val name = displayName(context, uri)?.lowercase() ?: return false
        // The check runs on the lowercased name, so GAME.ISO passes while game.iso.zip does not.
        if (DISC_EXTENSIONS.none(name::endsWith)) return false
        try {
            context.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        } catch (e: SecurityException) {
            // No persistable permission offered; the URI is stored anyway.
        }
        // apply writes to disk later, but the preferences object in memory already holds the URI,
        // so an immediate get returns it.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_URI, uri.toString()).apply()
        return true
    }

    private fun displayName(context: Context, uri: Uri): String? =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
}
