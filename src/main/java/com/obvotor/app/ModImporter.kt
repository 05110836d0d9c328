package com.obvotor.app

import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/**
 * Thin Kotlin face for the native mod import: the import itself is
 * NOT reimplemented here. Artefacts are handed by path to the native side,
 * which detects, identifies and applies them.
 */
object ModImporter {

    // Initialize NativeBridge before any native call.
    init { NativeBridge.available }

    /** App-private storage, like disc.iso itself. */
    fun modsDir(context: android.content.Context) = File(context.filesDir, ".obvotor/mods")

    /** The base disc to apply mods over: the installed disc.iso. */
    fun baseDisc(context: android.content.Context): File? =
        File(context.filesDir, "disc.iso").takeIf { it.isFile }

    class Picked(val file: File, val displayName: String)

    sealed class Result {
        class Added(
            val id: String,
            val name: String,
            val replaced: Boolean,
            val filesChanged: Int,
            val warnings: List<String>,
        ) : Result()

        class Failed(val message: String) : Result()
    }

    /** Copy a picked (possibly content://) Uri into app cache as a real
     *  file — the native side wants a path. */
    fun copyPicked(context: android.content.Context, uri: Uri): Picked? {
        // If the provider gives no display name, nothing is copied and the caller gets null.
        val name = displayName(context, uri) ?: return null
        val dir = File(context.cacheDir, "imports").apply { mkdirs() }
        // Slashes become underscores so the name stays a single file inside imports. Picking
        // another file with the same name overwrites the earlier copy.
        val out = File(dir, name.replace('/', '_'))
        // Copies with a 1 MiB buffer. If the provider opens no stream, the result is null.
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(out).use { input.copyTo(it, 1 shl 20) }
        } ?: return null
        return Picked(out, name)
    }

    /** The two lines the native side reports for an artefact, or null if
     *  it is not recognized as a mod. */
    fun identify(file: File): Pair<String, String>? {
        val r = nativeModId(file.absolutePath)
        if (r.isEmpty()) return null
        // With limit 2, the second part keeps any further newlines: "A\nB\nC" gives ("A", "B\nC"),
        // and a one-line reply gives ("A", "").
        val parts = r.split("\n", limit = 2)
        return parts[0] to parts.getOrElse(1) { "" }
    }

    /** The two lines the native side reports when detecting an artefact. */
    fun detect(file: File): Pair<String, String> {
        val parts = nativeDetect(file.absolutePath).split("\n", limit = 2)
        return parts[0] to parts.getOrElse(1) { "" }
    }

    /** Apply the artefact over the base disc and persist the result. */
    fun importFile(context: android.content.Context, file: File): Result {
        // The disc must be installed before anything is handed to the native side.
        val base = baseDisc(context) ?: return Result.Failed("First pick the game disc.")
        val dir = modsDir(context).apply { mkdirs() }
        val reply = nativeImport(file.absolutePath, base.absolutePath, dir.absolutePath)
        // Limit 6 keeps the warnings field whole even if it holds newlines. A short reply still
        // yields a result: missing fields become empty, not replaced and zero files, and a
        // non-numeric count also becomes zero.
        val lines = reply.split("\n", limit = 6)
        // Any reply whose first line is not OK is a failure. It is shown without its leading ERROR
        // line, or as a default text when empty.
        if (lines.isEmpty() || lines[0] != "OK") {
            return Result.Failed(reply.removePrefix("ERROR\n").ifEmpty { "Could not import the file." })
        }

        // OK\nid\nname\nreplaced\nfiles-changed\nwarnings(\x1f-joined)
        return Result.Added(
            id = lines.getOrElse(1) { "" },
            name = lines.getOrElse(2) { "" },
            replaced = lines.getOrElse(3) { "0" } == "1",
            filesChanged = lines.getOrElse(4) { "0" }.toIntOrNull() ?: 0,
            warnings = lines.getOrElse(5) { "" }.split('\u001f').filter { it.isNotBlank() },
        )
    }

    private fun displayName(context: android.content.Context, uri: Uri): String? =
        context.contentResolver.query(
            uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null,
        )?.use { if (it.moveToFirst()) it.getString(0) else null }

    @JvmStatic private external fun nativeDetect(artefact: String): String
    @JvmStatic private external fun nativeImport(artefact: String, baseIso: String, modsDir: String): String
    /** Empty string = not a recognizable mod. */
    @JvmStatic private external fun nativeModId(artefact: String): String

    /** Reserved mod ids. */
    val RESERVED_IDS = setOf("arabic", "infinite_lives", "level_select", "speedrun")
}
