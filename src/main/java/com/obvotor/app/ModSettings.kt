package com.obvotor.app

import java.io.File

/**
 * Mods live next to ps2r.ini in the app's private storage. Kotlin edits
 * the ini lines that enable mods and order them, and reads the header
 * fields of each mod folder's mod.json.
 */
object ModSettings {

    private fun iniFile(context: android.content.Context) =
        File(context.filesDir, ".obvotor/ps2r.ini")

    /** All installed mods (a folder with mod.json), in the saved order,
     *  then by id. */
    fun list(context: android.content.Context): List<Mod> {
        val dir = ModImporter.modsDir(context)
        val ini = readLines(context)
        val order = orderOf(ini)
        // A missing mods folder lists nothing. Dot-folders and folders without mod.json are
        // skipped.
        return (dir.listFiles() ?: emptyArray())
            .filter { it.isDirectory && !it.name.startsWith(".") && File(it, "mod.json").isFile }
            .mapNotNull { d -> parse(d, enabledOf(ini, d.name)) }
            .sortedWith(
                compareBy(
                    { order.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } },
                    { it.id },
                )
            )
    }

    fun setEnabled(context: android.content.Context, id: String, on: Boolean) {
        val ini = readLines(context).toMutableList()
        put(ini, "mods.$id.enabled", if (on) "on" else "off")
        writeLines(context, ini)
    }

    /** Append the mod to the end of the order if it is not there yet. */
    fun placeLast(context: android.content.Context, id: String) {
        val ini = readLines(context).toMutableList()
        val order = orderOf(ini).toMutableList()
        if (!order.contains(id)) order.add(id)
        put(ini, "mods.order", order.joinToString(","))
        writeLines(context, ini)
    }

    /** Drop a mod's ini lines: its enabled key and its place in the order. */
    fun forget(context: android.content.Context, id: String) {
        val ini = readLines(context).toMutableList()
        // Removes every uncommented enabled line for this id, not just the first.
        ini.removeAll { keyOf(it) == "mods.$id.enabled" }
        val order = orderOf(ini).filter { it != id }
        // mods.order is always written, even when the id was not listed.
        put(ini, "mods.order", order.joinToString(","))
        writeLines(context, ini)
    }

    /**
     * An unreadable or malformed mod.json drops only that folder from the list.
     */
    private fun parse(folder: File, enabled: Boolean): Mod? = try {
        val j = org.json.JSONObject(File(folder, "mod.json").readText())
        Mod(
            id = j.optString("id", folder.name),
            name = j.optString("name", folder.name),
            version = j.optString("version", ""),
            author = j.optString("author", ""),
            description = j.optString("description", ""),
            folder = folder,
            enabled = enabled,
        )
    } catch (e: Exception) {
        null
    }

    // ---- ini line editing ----

    private fun readLines(context: android.content.Context): List<String> {
        val f = iniFile(context)
        return if (f.isFile) f.readLines() else emptyList()
    }

    private fun writeLines(context: android.content.Context, lines: List<String>) {
        val f = iniFile(context)
        f.parentFile?.mkdirs()
        // The whole file is rewritten on every edit and always ends with a newline.
        f.writeText(lines.joinToString("\n", postfix = "\n"))
    }

    /** Generic single-key upsert for the settings panel (the key's position
     *  survives; its line is rewritten as `key = value`). */
    fun putSetting(context: android.content.Context, key: String, value: String) {
        val ini = readLines(context).toMutableList()
        put(ini, key, value)
        writeLines(context, ini)
    }

    /** `key` of a line, comments stripped — uncommented lines only: a
     *  commented key is NOT an assignment. */
    private fun keyOf(line: String): String? {
        // A ';' anywhere starts a comment, so "; a = 1" has no key and "a = b ; c" has key "a".
        val t = line.substringBefore(';').trim()
        val eq = t.indexOf('=')
        return if (eq >= 0) t.substring(0, eq).trim() else null
    }

    /**
     * The value is what follows the first '=', with any comment cut: "mods.order = a, b ; x" gives
     * "a, b", and no '=' gives "".
     */
    private fun valueOf(line: String): String =
        line.substringBefore(';').substringAfter('=', "").trim()

    /** Update `key`'s value in place when present, else append; every
     *  OTHER line (comments, ordering, unknown keys) is preserved. */
    private fun put(ini: MutableList<String>, key: String, value: String) {
        // Only the last matching line, the one that is read, is rewritten; earlier duplicates stay.
        val i = ini.indexOfLast { keyOf(it) == key }
        val line = "$key = $value"
        if (i >= 0) ini[i] = line else ini.add(line)
    }

    /** The last assignment wins; "off"/missing stays off. */
    private fun enabledOf(ini: List<String>, id: String): Boolean =
        ini.lastOrNull { keyOf(it) == "mods.$id.enabled" }
            ?.let { valueOf(it).equals("on", ignoreCase = true) }
            ?: false

    /**
     * Entries are trimmed and empties dropped: "a, ,b," gives [a, b].
     */
    private fun orderOf(ini: List<String>): List<String> =
        ini.lastOrNull { keyOf(it) == "mods.order" }
            ?.let { valueOf(it).split(',').map { it.trim() }.filter { t -> t.isNotEmpty() } }
            ?: emptyList()
}
