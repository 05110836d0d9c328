/*
 * Robolectric tests that drive the mods menu on a running game screen and check the results on
 * disk, in the saved settings and in the emulator status. Each import opens the menu, confirms the
 * dialog and answers the document request with a test file, then reads the toast that reports the
 * outcome. Tests that import two mods rely on the order beta then alpha, which the expected lists
 * reflect.
 */
package com.obvotor.app

import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ModsTest : GameScreen() {
    /**
     * Read on every access, so each assertion sees the ini as written after the latest action.
     */
    private val ini get() = File(context.filesDir, ".obvotor/ps2r.ini").readText()

    private fun import(file: File): String {
        // Clearing earlier toasts keeps awaitToast from returning the message of a previous
        // import.
        ShadowToast.reset()
        pick(R.string.menu_mods)
        press(DialogInterface.BUTTON_POSITIVE)
        DocProvider.answer(activity, file)
        return awaitToast()
    }

    private fun importTwo() {
        val toast = import(file("beta.json", """{"id": "beta", "name": "Beta"}"""))
        // Beta's JSON has no version field, so its success toast mentions that.
        assertTrue(toast, toast.startsWith("Added Beta: 1 files changed.") && toast.contains("no version"))
        import(file("alpha.json", """{"id": "alpha", "name": "Alpha", "version": "1.0"}"""))
    }

    @Test fun importedModsAreListedEnabledAndReachTheNextStart() {
        importTwo()
        assertEquals(listOf("beta" to true, "alpha" to true), ModSettings.list(context).map { it.id to it.enabled })
        pick(R.string.menu_mods)
        // Labels append the version when one is present, so Alpha shows as "Alpha 1.0" and Beta as
        // just "Beta".
        assertEquals(listOf("Beta", "Alpha 1.0"), shadowOf(dialog()).items.map { it.toString() })
        // Destroying and reopening the game shows that enabled mods reach a fresh start, in import
        // order.
        game.pause().stop().destroy()
        game = open(disc)
        assertTrue(status(), status().contains(" mods=beta,alpha "))
    }

    @Test fun turningAModOffWritesIt() {
        importTwo()
        pick(R.string.menu_mods)
        // Item 1 is Alpha, the second imported mod; clicking it turns the mod off.
        shadowOf(dialog()).clickOnItem(1)
        assertTrue(ini, ini.contains("mods.alpha.enabled = off"))
    }

    @Test fun removingAModDropsItEverywhere() {
        importTwo()
        pick(R.string.menu_mods)
        // The neutral button leads to a removal list where item 0 is Beta.
        press(DialogInterface.BUTTON_NEUTRAL)
        shadowOf(dialog()).clickOnItem(0)
        assertEquals(listOf("alpha"), ModSettings.list(context).map { it.id })
        assertFalse(ini, ini.contains("beta"))
        assertFalse(File(ModImporter.modsDir(context), "beta").exists())
    }

    @Test fun refusedFilesSayWhy() {
        // "hello" is 5 bytes of plain text, so the refusal names the file, an unknown kind and its
        // size.
        assertEquals("notes.txt is not a mod (unknown: 5 bytes).", import(file("notes.txt", "hello")))
        assertEquals("The mod id speedrun is reserved.", import(file("s.json", """{"id": "speedrun", "name": "Fast"}""")))
        assertTrue(ModSettings.list(context).isEmpty())
    }

    @Test fun importBeforeAnyDiscAsksForTheDisc() {
        // The disc is copied elsewhere and the original deleted before the import.
        val elsewhere = File(context.cacheDir, "game.iso").apply { writeBytes(disc.readBytes()) }
        game.pause().stop().destroy()
        disc.delete()
        game = open(elsewhere)
        assertEquals("First pick the game disc.", import(file("alpha.json", """{"id": "alpha", "name": "Alpha"}""")))
    }
}
