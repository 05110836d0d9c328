/*
 * Wraps the native game library so that every call first checks whether loading succeeded; on a
 * device where it failed, each call does nothing or returns false or an empty string. The calls
 * carry the disc path to start the game, then per-frame pad bits, stick and look input, the screen
 * size and the serialized button map. In the other direction, they read back menu state and status
 * text, and stop ends the session.
 */
package com.obvotor.app

/**
 * Thin JNI wrapper over the native game library.
 */
object NativeBridge {

    /** True when the native libraries could be loaded on this device/ABI. */
    val available: Boolean = try {
        // Runs once, when NativeBridge is first accessed, and SDL2 is loaded before the game
        // library.
        System.loadLibrary("SDL2")
        System.loadLibrary("obvotor")
        true
    } catch (e: UnsatisfiedLinkError) {
        // Only UnsatisfiedLinkError is caught, and after it available stays false for the rest of
        // the process.
        false
    }

    /** Start the game on the disc image at [isoPath], with [filesDir] as the
     *  app's files directory. Returns true if the native side started. */
    fun start(isoPath: String, filesDir: String): Boolean =
        available && nativeStart(isoPath, filesDir)

    /** Report held digital buttons (bits, see [Pad]) and the left-stick
     *  position. */
    fun setPad(bits: Int, lx: Float, ly: Float) {
        if (available) nativeSetPad(bits, lx, ly)
    }

    /** Pass the serialized button mapping (see [PadMapping.serialize]). */
    fun setPadMap(spec: String) {
        if (available) nativeSetPadMap(spec)
    }

    fun stop() { if (available) nativeStop() }

    /** Report look input for this frame. */
    fun look(dx: Float, dy: Float) { if (available) nativeLook(dx, dy) }

    /** Report the screen size in pixels. */
    fun setScreen(width: Int, height: Int) { if (available) nativeSetScreen(width, height) }

    /** True while the game's menu is open. */
    fun menuOpen(): Boolean = available && nativeMenuOpen()

    /** Native status text; empty when the library is unavailable. */
    fun status(): String = if (available) nativeStatus() else ""

    @JvmStatic private external fun nativeStart(isoPath: String, filesDir: String): Boolean
    @JvmStatic private external fun nativeSetPad(bits: Int, lx: Float, ly: Float)
    @JvmStatic private external fun nativeSetPadMap(spec: String)
    @JvmStatic private external fun nativeStop()
    @JvmStatic private external fun nativeLook(dx: Float, dy: Float)
    @JvmStatic private external fun nativeSetScreen(width: Int, height: Int)
    @JvmStatic private external fun nativeMenuOpen(): Boolean
    @JvmStatic private external fun nativeStatus(): String
}
