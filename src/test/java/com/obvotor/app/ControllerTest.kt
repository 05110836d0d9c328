/*
 * Tests the controller settings through the game menu under Robolectric: binding a control to a
 * pressed button or a pulled trigger, ignoring keys with no name, resetting the map, and hiding
 * the touch controls on gamepad input. Each binding test walks Menu, Controller, Edit map and a
 * row to reach the waiting dialog, sends input straight to that dialog, then checks the saved map
 * and the engine status.
 */
package com.obvotor.app

import android.content.DialogInterface
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ControllerTest : GameScreen() {

    /**
     * A new AppSettings each call, so the assertions read what was actually saved.
     */
    private fun settings() = AppSettings(context)

    /** Menu → Controller → Edit map → the row of [key]: the dialog that waits for a press. */
    private fun waitForPress(key: String) {
        pick(R.string.menu_controller)
        press(DialogInterface.BUTTON_POSITIVE)
        // Row positions follow PadMapping.controls, the same list the map dialog shows.
        shadowOf(dialog()).clickOnItem(PadMapping.controls.indexOfFirst { it.key == key })
        idle()
    }

    /**
     * A key-down event marked as coming from a gamepad.
     */
    private fun key(code: Int) =
        KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD)

    @Test fun bindingCrossToBSwapsCircleAndReachesTheEngine() {
        waitForPress("cross")
        assertEquals(context.getString(R.string.map_press), shadowOf(dialog()).message)
        // B was circle's button, so circle takes cross's old "a"; the status shows the map sent to
        // the engine, and the reopened list shows Cross first.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_B))
        idle()
        assertEquals("b", settings().loadPadMap()["cross"])
        assertEquals("a", settings().loadPadMap()["circle"])
        assertTrue(status(), status().contains("map=cross=b,circle=a,"))
        assertEquals("Cross: B", shadowOf(dialog()).items[0])
    }

    @Test fun triggerPulledPastHalfBindsLeftTrigger() {
        waitForPress("cross")
        // A left-trigger value of 0.7 is a pull past half.
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_LTRIGGER, 0.7f) }
        val props = MotionEvent.PointerProperties().apply { id = 0 }
        val motion = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)
        ShadowDialog.getLatestDialog().dispatchGenericMotionEvent(motion)
        assertEquals("lefttrigger", settings().loadPadMap()["cross"])
        // L2 gives up the left trigger and takes cross's old "a".
        assertEquals("a", settings().loadPadMap()["l2"])
    }

    @Test fun keyWithNoNameBindsNothing() {
        waitForPress("cross")
        val waiting = ShadowDialog.getLatestDialog()
        // Volume up has no controller name, so the dialog stays open and the map keeps its
        // defaults.
        waiting.dispatchKeyEvent(key(KeyEvent.KEYCODE_VOLUME_UP))
        assertTrue(waiting.isShowing)
        assertEquals(PadMapping.defaults(), settings().loadPadMap())
    }

    @Test fun resetMapGivesTheDefaultsBack() {
        settings().savePadMap(PadMapping.parse("cross=b\ncircle=a"))
        pick(R.string.menu_controller)
        press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(PadMapping.defaults(), settings().loadPadMap())
        assertTrue(status(), status().contains("map=cross=a,circle=b,"))
    }

    @Test fun gamepadKeyHidesTheTouchControlsOnlyWhenSetTo() {
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A))
        assertTrue(overlay.hiddenByPad)

        // The first part shows the setting is on by default; a fresh game is opened, and item 0 of
        // the controller dialog, the hide-touch checkbox, turns it off.
        game.pause().stop().destroy()
        game = open(disc)
        pick(R.string.menu_controller)
        shadowOf(dialog()).clickOnItem(0)
        assertFalse(settings().hideTouchWithPad)
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A))
        assertFalse(overlay.hiddenByPad)
    }
}
