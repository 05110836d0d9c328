/*
 * Robolectric tests for exporting and importing memory cards and save states as a zip through the
 * game screen's menu. Saves live under the .obvotor folder in app files, and their relative paths
 * double as the zip entry names. Importing first shows a warning dialog that must be confirmed
 * before the document is picked.
 */
package com.obvotor.app

import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SavesTest : GameScreen() {
    private val dataRoot = File(context.filesDir, ".obvotor")
    /**
     * Paths relative to the data root; the checks after export and import depend on all three.
     */
    private val saves = listOf("memcards/card1.ps2", "memcards/card2.ps2", "savestates/slot1.state")

    /**
     * Parent folders are created first because the memcards and savestates folders may not exist
     * yet.
     */
    private fun writeSaves(text: String) = saves.forEach { File(dataRoot, it).apply { parentFile!!.mkdirs() }.writeText(text) }
    private fun readSaves() = saves.map { File(dataRoot, it).readText() }

    private fun export(): File {
        val zip = File(context.cacheDir, "saves.zip")
        pick(R.string.menu_export_saves)
        DocProvider.answer(activity, zip)
        return zip
    }

    private fun import(zip: File) {
        pick(R.string.menu_import_saves)
        assertEquals(context.getString(R.string.saves_import_warning), org.robolectric.Shadows.shadowOf(dialog()).message)
        press(DialogInterface.BUTTON_POSITIVE)
        DocProvider.answer(activity, zip)
    }

    @Test fun exportWritesEverySave() {
        writeSaves("v1")
        val zip = export()
        assertEquals(context.getString(R.string.saves_exported, 3), toast())
        // The entry names must match the relative paths exactly, with no extra folder prefix.
        assertEquals(saves.toSet(), ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() })
    }

    @Test fun exportWithNoSavesSaysSo() {
        // No saves were written, so the export reports that there is nothing to save.
        export()
        assertEquals(context.getString(R.string.saves_none), toast())
    }

    @Test fun importBringsTheSavesBack() {
        writeSaves("v1")
        val zip = export()
        // Overwriting with v2 after exporting makes it visible when the import restores v1.
        writeSaves("v2")
        import(zip)
        assertEquals(context.getString(R.string.saves_imported, 3), toast())
        assertEquals(listOf("v1", "v1", "v1"), readSaves())
    }

    @Test fun unsafeBackupFailsAndKeepsTheSaves() {
        writeSaves("v1")
        // One entry lies outside the save folders and one climbs out with "..". Each must make the
        // whole import fail and leave every existing save unchanged.
        for (name in listOf("other/x.bin", "memcards/../x.bin")) {
            val zip = File(context.cacheDir, "bad.zip")
            ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry(name)); it.write(1) }
            import(zip)
            assertEquals(context.getString(R.string.saves_failed), toast())
            assertEquals(listOf("v1", "v1", "v1"), readSaves())
        }
    }
}
