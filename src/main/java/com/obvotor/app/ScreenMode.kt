package com.obvotor.app

/**
 * How the game picture is framed on the display.
 */
enum class ScreenMode(val label: String, val aspect: Float, val engineAspect: String) {
    NATIVE("Native (no stretch)", 0f, "auto"),
    WIDE_16_9("16:9 centered", 16f / 9f, "16:9"),
    ULTRAWIDE_21_9("21:9 centered", 21f / 9f, "21:9"),
    CLASSIC_4_3("4:3 centered", 4f / 3f, "4:3");

    /**
     * Cycles in declaration order: CLASSIC_4_3 gives (3 + 1) % 4 = 0, wrapping to NATIVE.
     */
    fun next(): ScreenMode = values()[(ordinal + 1) % values().size]
}
