package com.obvotor.app

// The shipped default layouts.
object Layouts {
    /**
     * The default layout. Positions are fractions of the frame; scale and
     * alpha keep the slot's defaults.
     */
    fun cortex() = mutableListOf(
        Slot(Control.L1, 0.0382f, 0.6273f),
        Slot(Control.TRIANGLE, 0.1587f, 0.6242f),
        Slot(Control.STICK, 0.1017f, 0.7867f),
        Slot(Control.SQUARE, 0.8297f, 0.6883f),
        Slot(Control.R1, 0.9354f, 0.6617f),
        Slot(Control.CIRCLE, 0.8038f, 0.8375f),
        Slot(Control.CROSS, 0.8914f, 0.8242f),
        Slot(Control.START, 0.5f, 0.078f),
    )

    /**
     * An alternative layout: R1 takes the place of L1, and CIRCLE moves to
     * the right edge.
     */
    fun crashNina() = mutableListOf(
        Slot(Control.R1, 0.0379f, 0.6289f),
        Slot(Control.TRIANGLE, 0.1587f, 0.6242f),
        Slot(Control.STICK, 0.1017f, 0.7867f),
        Slot(Control.SQUARE, 0.8297f, 0.6883f),
        Slot(Control.CIRCLE, 0.952f, 0.6875f),
        Slot(Control.CROSS, 0.8943f, 0.8242f),
        Slot(Control.START, 0.5f, 0.078f),
    )

}
