/*
 * Tests MainActivity's disc flow with DocProvider answering the picker: a picked disc is
 * remembered, copied to disc.iso and opened; a non-disc reopens the picker; cancelling finishes; a
 * remembered disc skips the picker; and recreating the screen during a slow copy still opens one
 * game. It also checks DiscImport on an empty file, the fallback for a broken saved layout, and
 * AspectFrame's fit.
 */
package com.obvotor.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The bytes count 0, 1, 2 and wrap, so the copy can be compared byte for byte.
     */
    private fun file(name: String, bytes: Int) =
        File(context.cacheDir, name).apply { writeBytes(ByteArray(bytes) { it.toByte() }) }

    @Before fun setUp() = DocProvider.register()

    @Test fun pickedDiscIsRememberedCopiedAndOpened() {
        val iso = file("game.iso", 5000)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        DocProvider.answer(main, iso)
        // Waits for the copy to finish and the game screen to be requested.
        val game = DocProvider.awaitStarted(main)
        val disc = File(context.filesDir, "disc.iso")
        assertEquals(DocProvider.uri(iso), RomStore.get(context))
        assertArrayEquals(iso.readBytes(), disc.readBytes())
        assertEquals(GameActivity::class.java.name, game.component!!.className)
        assertEquals(disc.absolutePath, game.getStringExtra(DiscImport.EXTRA_DISC_PATH))
        assertTrue(main.isFinishing)
    }

    @Test fun pickThatIsNoDiscReopensThePicker() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        DocProvider.answer(main, file("notes.txt", 10))
        assertEquals(context.getString(R.string.rom_not_disc), ShadowToast.getTextOfLatestToast())
        // A refused pick opens the picker again instead of finishing.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(main).nextStartedActivityForResult.intent.action)
        assertNull(RomStore.get(context))
    }

    @Test fun cancellingThePickerFinishes() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        DocProvider.answer(main, null)
        assertTrue(main.isFinishing)
    }

    @Test fun rememberedDiscSkipsThePicker() {
        assertTrue(RomStore.accept(context, DocProvider.uri(file("game.bin", 100))))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With a disc already accepted, no picker is opened.
        assertNotEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(main).nextStartedActivityForResult?.intent?.action)
        assertEquals(GameActivity::class.java.name, DocProvider.awaitStarted(main).component!!.className)
    }

    @Test fun recreatedWhileCopyingOpensTheGameOnce() {
        val iso = file("game.bin", 3_000_000)
        assertTrue(RomStore.accept(context, DocProvider.uri(iso)))
        // A closed gate holds DocProvider.openFile, so the copy is still waiting when the activity
        // is recreated.
        DocProvider.gate = java.util.concurrent.CountDownLatch(1)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().recreate().get()
        DocProvider.gate.countDown()
        assertEquals(GameActivity::class.java.name, DocProvider.awaitStarted(main).component!!.className)
        // After a further 200 ms and an idle looper, no second game start and no failure toast may
        // appear, and the copy must be complete.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(main).nextStartedActivity)
        assertNotEquals(context.getString(R.string.disc_open_failed), ShadowToast.getTextOfLatestToast())
        assertArrayEquals(iso.readBytes(), File(context.filesDir, "disc.iso").readBytes())
    }

    @Test fun zeroSizePickGivesNoDisc() {
        // A zero-byte file yields no disc and leaves no disc.iso behind.
        assertNull(DiscImport.importDisc(context, DocProvider.uri(file("empty.iso", 0))))
        assertTrue(!File(context.filesDir, "disc.iso").exists())
    }

    @Test fun brokenSavedLayoutFallsBackToTheDefault() {
        // One unknown control, NOPE, makes the whole saved layout fall back to the default.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("layout_v2", """[{"c":"CROSS","x":0.5,"y":0.5,"s":1,"a":1},{"c":"NOPE","x":0,"y":0,"s":1,"a":1}]""")
            .commit()
        assertEquals(Layouts.cortex(), AppSettings(context).loadSlots())
    }

    @Test fun aspectFrameFitsTheSurface() {
        val frame = AspectFrame(context).apply { aspect = 4f / 3f }
        fun fit(w: Int, h: Int): List<Int> {
            frame.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
            frame.layout(0, 0, w, h)
            return frame.surface.run { listOf(left, top, width, height) }
        }
        // At 4:3 a 500 px height needs a width of 666.7, which rounds to 667, and the leftover 333
        // px splits to a left edge of 166; for 400x650 the height is 300 and the top is (650 -
        // 300) / 2 = 175.
        assertEquals(listOf(166, 0, 667, 500), fit(1000, 500))   // pillarbox
        assertEquals(listOf(0, 175, 400, 300), fit(400, 650))    // letterbox
    }
}
