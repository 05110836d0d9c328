package com.obvotor.app

/** Position, scale and opacity of one on-screen control. */
data class Slot(val control: Control, var x: Float, var y: Float, var scale: Float = 1f, var alpha: Float = 1f)
