package com.obvotor.app

/**
 * A control on the touch surface.
 *
 * [widthFraction] is its default on-screen width as a share of the surface
 * width.
 *
 * [padBit] is the mask bit the control sets.
 */
enum class Control(
    val drawable: String,
    val padBit: Int,
    val widthFraction: Float,
    val isStick: Boolean = false,
) {
    /**
     * Each button has its own single bit, so pressed buttons can be ORed into one mask. STICK's 0
     * sets no bit.
     */
    CROSS    ("btn_cross",    Pad.CROSS,    0.1089f),
    CIRCLE   ("btn_circle",   Pad.CIRCLE,   0.0678f),
    SQUARE   ("btn_square",   Pad.SQUARE,   0.0707f),
    TRIANGLE ("btn_triangle", Pad.TRIANGLE, 0.0505f),
    L1       ("btn_l1",       Pad.L1,       0.0707f),
    R1       ("btn_r1",       Pad.R1,       0.0815f),
    START    ("btn_start",    Pad.START,    0.0470f),
    STICK    ("joy_base",     0,            0.1270f, isStick = true),
}
