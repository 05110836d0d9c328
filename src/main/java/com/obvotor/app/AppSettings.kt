package com.obvotor.app

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's choices.
 */
class AppSettings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val appContext = context.applicationContext

    /** The shown-picture size; also passed on to the engine as its aspect setting. */
    var screen: ScreenMode
        get() = ScreenMode.values()
            .firstOrNull { it.name == prefs.getString("screen", null) }
            ?: ScreenMode.NATIVE
        set(value) {
            prefs.edit().putString("screen", value.name).apply()
            // The choice is stored locally and also pushed to the engine. The getter falls back to
            // NATIVE when nothing is stored or the stored name matches no mode.
            ModSettings.putSetting(appContext, "video.aspect", value.engineAspect)
        }

    // The button layout, as ONE ordered list, stored as JSON. A missing or
    // unreadable layout falls back to the default one.
    fun loadSlots(): MutableList<Slot> {
        val raw = prefs.getString(LAYOUT_KEY, null) ?: return Layouts.cortex()
        // One bad entry, such as an unknown control name or a missing key, discards the whole
        // saved layout rather than just that slot.
        return try {
            val arr = JSONArray(raw)
            ArrayList<Slot>(arr.length()).apply {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(Slot(
                        Control.valueOf(o.getString("c")),
                        o.getDouble("x").toFloat(),
                        o.getDouble("y").toFloat(),
                        o.getDouble("s").toFloat(),
                        o.getDouble("a").toFloat()))
                }
            }
        } catch (e: Exception) {
            Layouts.cortex()
        }
    }

    fun saveSlots(slots: List<Slot>) {
        val arr = JSONArray()
        for (s in slots) arr.put(JSONObject()
            .put("c", s.control.name).put("x", s.x).put("y", s.y)
            .put("s", s.scale).put("a", s.alpha))
        // Slots are written in list order, so reloading gives back the same order.
        prefs.edit().putString(LAYOUT_KEY, arr.toString()).apply()
    }

    /**
     * With the key gone, loadSlots returns the default layout again.
     */
    fun resetSlots() { prefs.edit().remove(LAYOUT_KEY).apply() }

    /** Whether the touch controls vanish while a controller is connected. */
    var hideTouchWithPad: Boolean
        get() = prefs.getBoolean("hide_touch_with_pad", true)
        set(value) { prefs.edit().putBoolean("hide_touch_with_pad", value).apply() }

    // The controller mapping.
    fun loadPadMap(): Map<String, String> = PadMapping.parse(prefs.getString("pad_map", null))

    fun savePadMap(map: Map<String, String>) {
        prefs.edit().putString("pad_map", PadMapping.serialize(map)).apply()
    }

    fun resetPadMap() { prefs.edit().remove("pad_map").apply() }

    companion object {
        /**
         * Renaming this key makes every saved layout read as missing, so users get the default.
         */
        private const val LAYOUT_KEY = "layout_v2"
    }
}
