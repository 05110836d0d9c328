/*
 * Each button has its own bit, and held buttons are OR-ed into the bits passed to
 * NativeBridge.setPad.
 */
package com.obvotor.app

/** PS2 digital button bits. */
object Pad {
    /**
     * For example, CROSS or START gives 1 + 64 = 65.
     */
    const val CROSS = 1 shl 0
    const val CIRCLE = 1 shl 1
    const val SQUARE = 1 shl 2
    const val TRIANGLE = 1 shl 3
    const val L1 = 1 shl 4
    const val R1 = 1 shl 5
    const val START = 1 shl 6
    const val UP = 1 shl 7
    const val DOWN = 1 shl 8
    const val LEFT = 1 shl 9
    const val RIGHT = 1 shl 10
}
