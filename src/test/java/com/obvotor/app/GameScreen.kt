/*
 * Base class for the Robolectric game tests. Before each test it registers DocProvider, writes a
 * 4096-byte disc.iso and opens a GameActivity on it; after each test it destroys the activity
 * unless the test already has. Helpers find views by their place in the layout GameActivity
 * builds, drive the menu through Back, press dialog buttons, send touches and swipes, and run the
 * main looper so that posted work happens.
 */
package com.obvotor.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Runs a GameActivity on an installed disc and works it as a user would. */
abstract class GameScreen {
    protected val context: Context = RuntimeEnvironment.getApplication()
    protected val disc = File(context.filesDir, "disc.iso")
    protected lateinit var game: ActivityController<GameActivity>
    protected val activity get() = game.get()
    /**
     * Depends on the layout GameActivity builds: the frame at index 0 and the overlay at index 1
     * of the root.
     */
    protected val root get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    protected val frame get() = root.getChildAt(0) as AspectFrame
    protected val overlay get() = root.getChildAt(1) as TouchOverlay

    @Before fun startGame() {
        DocProvider.register()
        disc.writeBytes(ByteArray(4096))
        game = open(disc)
    }

    /**
     * Tests that reopen the game assign a new controller to game, so only the latest one is closed
     * here.
     */
    @After fun closeGame() { if (!activity.isDestroyed) game.pause().stop().destroy() }

    protected fun open(discFile: File): ActivityController<GameActivity> = Robolectric.buildActivity(GameActivity::class.java,
        Intent(context, GameActivity::class.java).putExtra(DiscImport.EXTRA_DISC_PATH, discFile.absolutePath)).setup()

    protected fun status() = NativeBridge.status()

    /**
     * Advances the main looper clock by ms and runs every task due by then; 0 runs only what is
     * already due.
     */
    protected fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    protected fun file(name: String, text: String) = File(context.cacheDir, name).apply { writeText(text) }

    /** Opens the game menu with Back and picks [entry]. */
    protected fun pick(entry: Int) {
        @Suppress("DEPRECATION") activity.onBackPressed()
        val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The entry is found by its shown text, so its place in the menu does not matter.
        menu.clickOnItem(menu.items.indexOf(context.getString(entry)))
        idle()
    }

    protected fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    protected fun press(button: Int) { dialog().getButton(button).performClick(); idle() }

    protected fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // A single-pointer event at the current time, sent straight to the overlay.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /**
     * Slots store positions as fractions of the overlay, so x 0.5 on a 1000 px overlay gives 500.
     */
    protected fun centre(c: Control) =
        overlay.slots.first { it.control == c }.let { PointF(it.x * overlay.width, it.y * overlay.height) }

    /** A swipe from [x],[y] across the touch slop, then by [dx],[dy]. */
    protected fun swipe(x: Float, y: Float, dx: Float, dy: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_MOVE, x + 30f, y)
        // dx and dy are measured from the point reached after the 30 px slop move.
        touch(MotionEvent.ACTION_MOVE, x + 30f + dx, y + dy)
    }

    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Runs the main looper until a toast appears, as after work off the UI thread. */
    protected fun awaitToast(): String {
        // Up to 1000 tries, 10 ms apart, which is about ten seconds.
        repeat(1000) { idle(); toast()?.let { return it }; Thread.sleep(10) }
        error("no toast")
    }

    /**
     * Depth-first, each view listed before its children; the search starts at root by default.
     */
    protected fun <T : View> views(type: Class<T>, group: ViewGroup = root): List<T> =
        (0 until group.childCount).map { group.getChildAt(it) }.flatMap {
            (if (type.isInstance(it)) listOf(type.cast(it)) else emptyList()) +
                (if (it is ViewGroup) views(type, it) else emptyList())
        }
}
