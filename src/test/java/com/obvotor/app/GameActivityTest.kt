/*
 * Tests GameActivity end to end under Robolectric by reading NativeBridge.status(), a line of text
 * the assertions search for fields such as pad=, stick=, look=, screen=, menu=, map= and disc=. It
 * covers touch input, the menu's pause, screen-size, disc-change and quit entries, and the
 * touch-layout editor, including edits kept across a new game.
 */
package com.obvotor.app

import android.content.Context
import android.view.MotionEvent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GameActivityTest : GameScreen() {

    // -- the touch pad, as the engine sees it --

    @Test fun crossIsHeldUntilLifted() {
        // Pressing the cross control keeps pad=1 until the finger lifts.
        val c = centre(Control.CROSS)
        touch(MotionEvent.ACTION_DOWN, c.x, c.y)
        assertTrue(status(), status().contains(" pad=1 "))
        touch(MotionEvent.ACTION_UP, c.x, c.y)
        assertTrue(status(), status().contains(" pad=0 "))
    }

    @Test fun stickDragGivesAStickValue() {
        val c = centre(Control.STICK)
        touch(MotionEvent.ACTION_DOWN, c.x, c.y)
        // A drag of 5% of the overlay width to the right of the stick's centre must give an x
        // above 0.5.
        touch(MotionEvent.ACTION_MOVE, c.x + overlay.width * 0.05f, c.y)
        // Reads the number after stick= from the status line.
        val x = Regex("stick=([-0-9.]+),").find(status())!!.groupValues[1].toFloat()
        assertTrue(status(), x > 0.5f)
    }

    @Test fun swipeAwayFromTheControlsLooks() {
        // The swipe crosses the slop first, so look reports exactly the 50,20 that follows, and no
        // pad button is pressed.
        swipe(overlay.width / 2f, overlay.height / 2f, 50f, 20f)
        assertTrue(status(), status().contains(" look=50.0,20.0 "))
        assertTrue(status(), status().contains(" pad=0 "))
    }

    @Test fun startNamesTheDiscAndTheScreen() {
        assertTrue(status(), status().startsWith("disc=disc.iso "))
        assertTrue(status(), status().contains(" screen=${frame.surface.width}x${frame.surface.height} "))
    }

    // -- the menu --

    @Test fun pauseOpensTheGameMenuWhereSwipesSendTheDPad() {
        pick(R.string.menu_pause)
        assertTrue(status(), status().contains(" menu=open "))
        // 200 ms of looper time lets the 16 ms poll pick up the menu state.
        idle(200)
        assertTrue(overlay.menuMode)
        swipe(overlay.width / 2f, overlay.height / 2f, 0f, 40f)
        // In menu mode a 40 px downward swipe becomes the DOWN pad button.
        assertTrue(status(), status().contains(" pad=${Pad.DOWN} "))
    }

    @Test fun screenSizeMovesToTheNextMode() {
        // One step from the default mode leads to WIDE_16_9, and the frame takes its 16:9 aspect
        // at once.
        pick(R.string.menu_screen)
        assertEquals(ScreenMode.WIDE_16_9, AppSettings(context).screen)
        assertEquals(16f / 9f, frame.aspect)
        assertTrue(File(context.filesDir, ".obvotor/ps2r.ini").readText().contains("video.aspect = 16:9"))
        assertEquals(context.getString(R.string.screen_applies_next, ScreenMode.WIDE_16_9.label), toast())
    }

    @Test fun changeDiscRestartsWithTheNewDisc() {
        pick(R.string.menu_change_disc)
        val bin = file("other.bin", "disc two")
        // Accepting other.bin stops this session and finishes the screen; MainActivity then copies
        // it over disc.iso and opens a new game screen on it.
        DocProvider.answer(activity, bin)
        assertEquals(DocProvider.uri(bin), RomStore.get(context))
        assertTrue(activity.isFinishing)
        assertTrue(status(), status().startsWith("disc=stopped "))
        val main = Robolectric.buildActivity(MainActivity::class.java, DocProvider.awaitStarted(activity)).setup().get()
        val next = Robolectric.buildActivity(GameActivity::class.java, DocProvider.awaitStarted(main)).setup()
        // The old screen is destroyed before the check; its session was already stopped, so the
        // status still shows the new game.
        game.pause().stop().destroy()
        assertEquals("disc two", disc.readText())
        assertTrue(status(), status().startsWith("disc=disc.iso "))
        next.pause().stop().destroy()
    }

    @Test fun changeDiscToANonDiscKeepsTheGame() {
        pick(R.string.menu_change_disc)
        // A text file is refused with a toast, and the game keeps running.
        DocProvider.answer(activity, file("notes.txt", "text"))
        assertEquals(context.getString(R.string.rom_not_disc), toast())
        assertFalse(activity.isFinishing)
        assertTrue(status(), status().startsWith("disc=disc.iso "))
    }

    @Test fun quitStopsTheSession() {
        pick(R.string.menu_quit)
        assertTrue(activity.isFinishing)
        assertTrue(status(), status().startsWith("disc=stopped "))
    }

    private fun button(text: Int) = views(Button::class.java).first { it.text == context.getString(text) }

    @Test fun editedLayoutComesBackInANewGame() {
        pick(R.string.menu_edit)
        // The first two SeekBars are size and opacity, in the order the panel adds them.
        val (size, opacity) = views(SeekBar::class.java)
        // Nothing is selected yet, so the bars start disabled.
        assertFalse(size.isEnabled)
        val c = centre(Control.CROSS)
        // Dragging cross in editing mode selects and moves it, which enables the bars.
        touch(MotionEvent.ACTION_DOWN, c.x, c.y)
        touch(MotionEvent.ACTION_MOVE, c.x - 30f, c.y - 20f)
        touch(MotionEvent.ACTION_UP, c.x - 30f, c.y - 20f)
        assertTrue(size.isEnabled)
        // Progress 100 gives scale 1.5, and progress 40 gives alpha 0.5.
        size.progress = 100
        opacity.progress = 40
        button(R.string.edit_done).performClick()
        assertFalse(overlay.editing)
        // With no LinearLayout left, the edit panel is gone.
        assertTrue(views(LinearLayout::class.java).isEmpty())
        val edited = overlay.slots.first { it.control == Control.CROSS }.copy()
        assertEquals(1.5f, edited.scale)
        assertEquals(0.5f, edited.alpha)

        game.pause().stop().destroy()
        game = open(disc)
        assertEquals(edited, overlay.slots.first { it.control == Control.CROSS })
        // The position is saved as a fraction of the overlay width.
        assertEquals((c.x - 30f) / overlay.width, edited.x, 0.001f)
    }

    @Test fun resetGivesTheDefaultLayoutBack() {
        pick(R.string.menu_edit)
        val c = centre(Control.CROSS)
        touch(MotionEvent.ACTION_DOWN, c.x, c.y)
        touch(MotionEvent.ACTION_MOVE, c.x - 30f, c.y)
        touch(MotionEvent.ACTION_UP, c.x - 30f, c.y)
        // The drag alone already saved a layout that differs from the default.
        assertTrue(Layouts.cortex() != AppSettings(context).loadSlots())
        button(R.string.edit_reset).performClick()
        assertEquals(Layouts.cortex(), overlay.slots)
        assertEquals(Layouts.cortex(), AppSettings(context).loadSlots())
    }
}
