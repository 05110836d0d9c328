/*
 * Keeps a map from PS2 control keys to controller names. The map starts from defaults, is loaded
 * and saved as "control=name" lines, and is edited by assign so that no two controls end up
 * sharing a name. keyName and motionName turn key and motion events into the same names the map
 * stores, so a captured press can be bound directly. isGamepad, isJoystick and moved test an
 * event's source flags and whether it is deflected far enough to count. The controls list drives
 * defaults, parse and serialize, so a control added there appears in all three.
 */
package com.obvotor.app

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

/**
 * Gamepad-to-control binding model and controller event classification.
 * Controller identity everywhere is an Android key/axis name ("a",
 * "lefttrigger", …) produced by keyName/motionName.
 */
object PadMapping {

    /** A PS2 control with an Android-name default binding. */
    class Control(val key: String, val label: String, val default: String)

    /**
     * The order here fixes the line order in serialize, and these keys are the only control names
     * that parse and assign accept.
     */
    val controls = listOf(
        Control("cross", "Cross", "a"),
        Control("circle", "Circle", "b"),
        Control("square", "Square", "x"),
        Control("triangle", "Triangle", "y"),
        Control("l1", "L1", "leftshoulder"),
        Control("r1", "R1", "rightshoulder"),
        Control("l2", "L2", "lefttrigger"),
        Control("r2", "R2", "righttrigger"),
        Control("l3", "L3", "leftstick"),
        Control("r3", "R3", "rightstick"),
        Control("start", "Start", "start"),
        Control("select", "Select", "back"),
        Control("up", "D-pad up", "dpup"),
        Control("down", "D-pad down", "dpdown"),
        Control("left", "D-pad left", "dpleft"),
        Control("right", "D-pad right", "dpright"),
    )

    /** Digital/trigger axes that can be bound as buttons. */
    private val pressAxes = intArrayOf(
        MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE,
        MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS,
        MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
    )

    /**
     * Returns a new mutable map on each call, so callers can edit it without affecting other
     * callers.
     */
    fun defaults(): MutableMap<String, String> =
        controls.associate { it.key to it.default }.toMutableMap()

    /** Parse "control=name" lines; unknown controls ignored, gaps default. */
    fun parse(text: String?): Map<String, String> {
        // Starting from defaults means every control has a binding even when text is null, empty
        // or has no valid lines.
        val out = defaults()
        for (line in (text ?: "").lines()) {
            val eq = line.indexOf('=')
            if (eq < 0) continue
            // Both sides are trimmed, so " cross = b " sets cross to b. Only the first '=' splits
            // the line, and "cross=" keeps the default.
            val control = line.substring(0, eq).trim()
            val name = line.substring(eq + 1).trim()
            // When a control appears more than once, the last line wins, and unlike assign this
            // does not stop two controls from sharing a name.
            if (control in out && name.isNotEmpty()) out[control] = name
        }
        return out
    }

    /**
     * Writes one line for every control in controls order, and the default fills in any entry
     * missing from map.
     */
    fun serialize(map: Map<String, String>): String =
        controls.joinToString("\n") { "${it.key}=${map[it.key] ?: it.default}" }

    /**
     * Binds control [key] to controller name [name], taking the name from any
     * other control by giving that control the capturing control's previous
     * binding.
     */
    fun assign(map: MutableMap<String, String>, key: String, name: String) {
        // When key is absent from map it must still be a key in controls, or first throws
        // NoSuchElementException.
        val previous = map[key] ?: controls.first { it.key == key }.default
        for (c in controls) {
            // This is a swap: with cross=a and circle=b, assign(map, "cross", "b") leaves circle=a
            // and cross=b.
            if (c.key != key && map[c.key] == name) map[c.key] = previous
        }
        map[key] = name
    }

    /** Human label for an Android key name ("rightshoulder" → "RB"). */
    fun controllerLabel(name: String): String = when (name) {
        "a" -> "A"; "b" -> "B"; "x" -> "X"; "y" -> "Y"
        "leftshoulder" -> "LB"; "rightshoulder" -> "RB"
        "lefttrigger" -> "LT"; "righttrigger" -> "RT"
        "leftstick" -> "left stick click"; "rightstick" -> "right stick click"
        "start" -> "Start"; "back" -> "Back"; "guide" -> "Guide"
        "dpup" -> "D-pad up"; "dpdown" -> "D-pad down"
        "dpleft" -> "D-pad left"; "dpright" -> "D-pad right"
        else -> name
    }

    /**
     * True only when every bit of SOURCE_GAMEPAD is set, not when just some overlapping bit is
     * set.
     */
    fun isGamepad(source: Int): Boolean =
        (source and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD

    fun isJoystick(source: Int): Boolean =
        (source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK

    /** Android key name for a pad button, or null for non-mapped keys. */
    fun keyName(keyCode: Int): String? = when (keyCode) {
        KeyEvent.KEYCODE_BUTTON_A -> "a"
        KeyEvent.KEYCODE_BUTTON_B -> "b"
        KeyEvent.KEYCODE_BUTTON_X -> "x"
        KeyEvent.KEYCODE_BUTTON_Y -> "y"
        KeyEvent.KEYCODE_BUTTON_L1 -> "leftshoulder"
        KeyEvent.KEYCODE_BUTTON_R1 -> "rightshoulder"
        KeyEvent.KEYCODE_BUTTON_L2 -> "lefttrigger"
        KeyEvent.KEYCODE_BUTTON_R2 -> "righttrigger"
        KeyEvent.KEYCODE_BUTTON_THUMBL -> "leftstick"
        KeyEvent.KEYCODE_BUTTON_THUMBR -> "rightstick"
        KeyEvent.KEYCODE_BUTTON_START -> "start"
        KeyEvent.KEYCODE_BUTTON_SELECT -> "back"
        // guide is not a default for any control, but it can still be captured and assigned.
        KeyEvent.KEYCODE_BUTTON_MODE -> "guide"
        KeyEvent.KEYCODE_DPAD_UP -> "dpup"
        KeyEvent.KEYCODE_DPAD_DOWN -> "dpdown"
        KeyEvent.KEYCODE_DPAD_LEFT -> "dpleft"
        KeyEvent.KEYCODE_DPAD_RIGHT -> "dpright"
        else -> null
    }

    /** Android key name for a digital/trigger axis deflection, or null. */
    fun motionName(e: MotionEvent): String? {
        // Each trigger is read from two axes, and either one reaching 0.5 counts: LTRIGGER or
        // BRAKE for the left, RTRIGGER or GAS for the right.
        val lt = e.getAxisValue(MotionEvent.AXIS_LTRIGGER)
        val lb = e.getAxisValue(MotionEvent.AXIS_BRAKE)
        val rt = e.getAxisValue(MotionEvent.AXIS_RTRIGGER)
        val rb = e.getAxisValue(MotionEvent.AXIS_GAS)
        val hx = e.getAxisValue(MotionEvent.AXIS_HAT_X)
        val hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y)
        // Only the first matching case is returned. With both triggers fully pressed this yields
        // lefttrigger, and with the hat at (1, 1) it yields dpright.
        return when {
            lt >= 0.5f || lb >= 0.5f -> "lefttrigger"
            rt >= 0.5f || rb >= 0.5f -> "righttrigger"
            hx >= 0.5f -> "dpright"
            hx <= -0.5f -> "dpleft"
            // A positive hat Y means down, so hy = 1.0 gives dpdown.
            hy >= 0.5f -> "dpdown"
            hy <= -0.5f -> "dpup"
            else -> null
        }
    }

    /** True when any trigger, hat or stick axis is pushed at least halfway. */
    fun moved(e: MotionEvent): Boolean {
        // The absolute value lets negative hat deflections count too, which motionName handles
        // through its separate <= -0.5 cases.
        for (a in pressAxes) {
            if (kotlin.math.abs(e.getAxisValue(a)) >= 0.5f) return true
        }
        // Stick axes count here but are not named by motionName, so a stick pushed to 0.5 makes
        // this return true while motionName returns null.
        for (a in intArrayOf(
            MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
            MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
        )) {
            if (kotlin.math.abs(e.getAxisValue(a)) >= 0.5f) return true
        }
        return false
    }
}
