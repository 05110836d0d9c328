/*
 * Runs one game session on the disc path passed in the intent. It stacks an AspectFrame and a
 * TouchOverlay in a root FrameLayout, wires the overlay's pad, look and edit callbacks to
 * NativeBridge and AppSettings, starts the engine, then polls the engine's menu state while the
 * session runs. Back opens a menu whose entries open the layout editor, dialogs or system document
 * pickers, and picker results return through onActivityResult by request code. The running flag
 * links start, the poll loop and stopSession, so onDestroy stops the engine only when Quit or a
 * disc change has not already done so.
 */
package com.obvotor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import kotlin.math.roundToInt

class GameActivity : Activity() {

    /**
     * Request codes that let onActivityResult tell the four pickers apart; each must stay
     * distinct.
     */
    companion object {
        private const val REQ_CHANGE_DISC = 1
        private const val REQ_EXPORT_SAVES = 2
        private const val REQ_IMPORT_SAVES = 3
        private const val REQ_IMPORT_MOD = 4
    }

    /**
     * Assigned only in onCreate after the disc path check; if onCreate finishes early they stay
     * unset, and onDestroy does not reach them because running is still false.
     */
    private lateinit var settings: AppSettings
    private lateinit var root: FrameLayout
    private lateinit var frame: AspectFrame
    private lateinit var overlay: TouchOverlay
    // True while this screen owns the engine's session; closing the screen then stops it.
    private var running = false

    // Polls the engine's menu state once a frame (16 ms).
    private val poll = object : Runnable {
        // The loop reposts itself only while running is true; stopSession clears the flag and also
        // removes any pending post, so the polling ends either way.
        override fun run() {
            overlay.menuMode = NativeBridge.menuOpen()
            if (running) overlay.postDelayed(this, 16)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val discPath = intent.getStringExtra(DiscImport.EXTRA_DISC_PATH)
        // Without a disc path the screen closes before any view or engine work.
        if (discPath == null) { finish(); return }

        settings = AppSettings(this)
        // The frame takes its aspect from the saved screen mode, and the overlay takes the saved
        // button layout.
        frame = AspectFrame(this).apply { aspect = settings.screen.aspect }
        overlay = TouchOverlay(this).apply { slots = settings.loadSlots() }
        root = FrameLayout(this)
        root.addView(frame)
        root.addView(overlay)
        setContentView(root)

        // Pad and look input go straight from the overlay to the engine; onEdited saves the whole
        // slot list after each layout change.
        overlay.onPad = NativeBridge::setPad
        overlay.onLook = NativeBridge::look
        overlay.onEdited = { settings.saveSlots(overlay.slots) }
        // Only a change in size reaches the engine; a move from (0,0,800,600) to (10,0,810,600)
        // keeps 800x600 and sends nothing.
        frame.surface.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l != or - ol || b - t != ob - ot) NativeBridge.setScreen(r - l, b - t)
        }
        // The saved controller map is sent before NativeBridge.start is called.
        sendPadMap(settings.loadPadMap())

        if (!NativeBridge.start(discPath, filesDir.absolutePath)) {
            // The toast shows the engine's status text, or the disc_open_failed string when that
            // text is empty; running stays false, so onDestroy does not stop anything.
            toast(NativeBridge.status().ifEmpty { getString(R.string.disc_open_failed) })
            finish(); return
        }
        // running must be true before the first post, since the poll only reposts itself while it
        // is set.
        running = true
        overlay.post(poll)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (running) stopSession()
    }

    /**
     * Clears the flag first, then drops the pending poll, then stops the engine.
     */
    private fun stopSession() {
        running = false
        overlay.removeCallbacks(poll)
        NativeBridge.stop()
    }

    /**
     * Back never closes the screen directly; it opens the game menu.
     */
    @Deprecated("Back opens the game menu")
    override fun onBackPressed() { showMenu() }

    private fun toast(text: CharSequence) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    // -- the menu ---------------------------------------------------------------

    private fun showMenu() {
        // The same string ids label the items and choose the action: the clicked position indexes
        // this array, so the shown order is this order, and each new entry needs its own branch
        // below.
        val entries = intArrayOf(
            R.string.menu_pause, R.string.menu_edit, R.string.menu_controller, R.string.menu_screen,
            R.string.menu_mods, R.string.menu_export_saves, R.string.menu_import_saves,
            R.string.menu_change_disc, R.string.menu_quit,
        )
        AlertDialog.Builder(this)
            .setItems(entries.map(::getString).toTypedArray()) { _, which ->
                when (entries[which]) {
                    R.string.menu_pause -> overlay.pulse(Pad.START)
                    R.string.menu_edit -> startEditing()
                    R.string.menu_controller -> showController()
                    R.string.menu_screen -> nextScreenMode()
                    R.string.menu_mods -> showMods()
                    // Asks the system to create a zip document, suggesting the name saves.zip; the
                    // stream is written in onActivityResult.
                    R.string.menu_export_saves -> startActivityForResult(
                        Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/zip").putExtra(Intent.EXTRA_TITLE, "saves.zip"),
                        REQ_EXPORT_SAVES)
                    R.string.menu_import_saves -> confirmImportSaves()
                    R.string.menu_change_disc -> startActivityForResult(RomStore.pickerIntent(), REQ_CHANGE_DISC)
                    // Stopping before finish leaves running false, so onDestroy does not stop the
                    // engine a second time.
                    R.string.menu_quit -> { stopSession(); finish() }
                }
            }
            .show()
    }

    /**
     * Saves the next mode and resizes the frame right away; the toast tells the user the mode
     * applies on the next start.
     */
    private fun nextScreenMode() {
        val mode = settings.screen.next()
        settings.screen = mode
        frame.aspect = mode.aspect
        toast(getString(R.string.screen_applies_next, mode.label))
    }

    private fun openDocument(type: String, request: Int) = startActivityForResult(
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type), request)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a result without a URI does nothing.
        val uri = if (resultCode == RESULT_OK) data?.data else null
        if (uri == null) return
        when (requestCode) {
            REQ_CHANGE_DISC -> if (RomStore.accept(this, uri)) {
                // MainActivity copies the new disc and opens it in a new game screen.
                stopSession()
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            } else toast(getString(R.string.rom_not_disc))
            // SaveBackup.export reports how many saves were written; 0 shows saves_none. Any
            // exception, including a null stream failing the !! check, shows saves_failed.
            REQ_EXPORT_SAVES -> toast(try {
                val count = contentResolver.openOutputStream(uri)!!.use { SaveBackup.export(this, it) }
                if (count == 0) getString(R.string.saves_none) else getString(R.string.saves_exported, count)
            } catch (e: Exception) { getString(R.string.saves_failed) })
            // The toast shows the count returned by SaveBackup.restore, or saves_failed on any
            // exception.
            REQ_IMPORT_SAVES -> toast(try {
                getString(R.string.saves_imported, contentResolver.openInputStream(uri)!!.use { SaveBackup.restore(this, it) })
            } catch (e: Exception) { getString(R.string.saves_failed) })
            REQ_IMPORT_MOD -> importMod(uri)
        }
    }

    // -- touch layout editor ------------------------------------------------------

    private fun startEditing() {
        // The overlay stays in editing mode until Done is pressed.
        overlay.editing = true
        // Progress p maps to scale (p + 50) / 100, so 0..150 gives 0.5..2.0 and 100 gives 1.5.
        val size = SeekBar(this).apply { max = 150 }            // scale 0.5 .. 2.0
        // Progress p maps to alpha (p + 10) / 100, so 0..90 gives 0.1..1.0 and 40 gives 0.5.
        val opacity = SeekBar(this).apply { max = 90 }          // alpha 0.1 .. 1.0
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xCC202020.toInt())
            setPadding(24, 16, 24, 16)
        }
        fun label(text: Int) = TextView(this).apply { setText(text); setTextColor(0xFFFFFFFF.toInt()) }
        // Builds a listener that applies change to the selected slot, redraws it and commits the
        // edit.
        fun edit(change: (Slot) -> Unit) = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // With no slot selected, moving a bar changes nothing.
                overlay.selected?.let { change(it); overlay.refresh(); overlay.commitEdit() }
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        }
        // Enables the bars only while a slot is selected and sets them from that slot: scale 1.5
        // gives progress 150 - 50 = 100.
        overlay.onSelectionChanged = { s ->
            size.isEnabled = s != null
            opacity.isEnabled = s != null
            if (s != null) {
                size.progress = (s.scale * 100).roundToInt() - 50
                opacity.progress = (s.alpha * 100).roundToInt() - 10
            }
        }
        // Called with null once at the start, so both bars begin disabled until a slot is picked.
        overlay.onSelectionChanged?.invoke(null)
        size.setOnSeekBarChangeListener(edit { it.scale = (size.progress + 50) / 100f })
        opacity.setOnSeekBarChangeListener(edit { it.alpha = (opacity.progress + 10) / 100f })
        panel.addView(label(R.string.edit_title))
        panel.addView(label(R.string.edit_size)); panel.addView(size)
        panel.addView(label(R.string.edit_opacity)); panel.addView(opacity)
        fun button(text: Int, click: () -> Unit) =
            Button(this).apply { setText(text); setOnClickListener { click() } }
        // Writes the default layout back to settings, reloads it into the overlay and clears the
        // selection.
        panel.addView(button(R.string.edit_reset) {
            settings.resetSlots()
            overlay.slots = settings.loadSlots()
            overlay.selected = null
        })
        // Each change was already saved when it was made, so Done only leaves editing mode and
        // removes the panel.
        panel.addView(button(R.string.edit_done) { overlay.editing = false; root.removeView(panel) })
        // Added last, so the panel sits over the frame and overlay, half the screen wide at the
        // top centre.
        root.addView(panel, FrameLayout.LayoutParams(resources.displayMetrics.widthPixels / 2, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL))
    }

    // -- controller ---------------------------------------------------------------

    private fun showController() {
        // The checkbox writes hideTouchWithPad as soon as it is toggled; the positive button opens
        // the map editor, and the neutral one restores the default map and sends it to the engine.
        AlertDialog.Builder(this)
            .setTitle(R.string.controller_title)
            .setMultiChoiceItems(arrayOf(getString(R.string.controller_hide_touch)),
                booleanArrayOf(settings.hideTouchWithPad)) { _, _, on -> settings.hideTouchWithPad = on }
            .setPositiveButton(R.string.controller_edit_map) { _, _ -> showPadMap() }
            .setNeutralButton(R.string.controller_reset_map) { _, _ ->
                settings.resetPadMap()
                sendPadMap(settings.loadPadMap())
            }
            .show()
    }

    /**
     * The engine receives the map as the string that PadMapping.serialize builds.
     */
    private fun sendPadMap(map: Map<String, String>) = NativeBridge.setPadMap(PadMapping.serialize(map))

    private fun showPadMap() {
        // Each row is a control's label and its current controller name; map.getValue throws if a
        // control's key is missing from the map.
        val map = settings.loadPadMap().toMutableMap()
        val rows = PadMapping.controls.map { "${it.label}: ${PadMapping.controllerLabel(map.getValue(it.key))}" }
        AlertDialog.Builder(this)
            .setTitle(R.string.map_title)
            .setItems(rows.toTypedArray()) { _, which -> capturePress(map, PadMapping.controls[which]) }
            .show()
    }

    // Waits for the next named controller press and binds it to [control].
    private fun capturePress(map: MutableMap<String, String>, control: PadMapping.Control) {
        // The dialog catches the next input itself: bind returns false for input with no name, so
        // that input goes to the default handling and the dialog stays open.
        val wait = object : AlertDialog(this) {
            fun bind(name: String?): Boolean {
                if (name == null) return false
                // After the assignment the map is saved and sent, and the list reopens so it shows
                // the new binding.
                PadMapping.assign(map, control.key, name)
                settings.savePadMap(map)
                sendPadMap(map)
                dismiss()
                showPadMap()
                return true
            }
            // Only a key-down binds; other key actions go to the default handling.
            override fun dispatchKeyEvent(e: KeyEvent): Boolean =
                (e.action == KeyEvent.ACTION_DOWN && bind(PadMapping.keyName(e.keyCode))) || super.dispatchKeyEvent(e)
            override fun dispatchGenericMotionEvent(e: MotionEvent): Boolean =
                bind(PadMapping.motionName(e)) || super.dispatchGenericMotionEvent(e)
        }
        wait.setTitle(control.label)
        wait.setMessage(getString(R.string.map_press))
        wait.show()
    }

    /**
     * A key from a gamepad hides the touch controls only when the setting is on; the event still
     * goes on to the default handling.
     */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (PadMapping.isGamepad(e.source) && settings.hideTouchWithPad) overlay.onControllerUsed()
        return super.dispatchKeyEvent(e)
    }

    override fun dispatchGenericMotionEvent(e: MotionEvent): Boolean {
        // Joystick input hides the touch controls only when PadMapping.moved accepts the event and
        // the setting is on.
        if (PadMapping.isJoystick(e.source) && PadMapping.moved(e) && settings.hideTouchWithPad) overlay.onControllerUsed()
        return super.dispatchGenericMotionEvent(e)
    }

    // -- save backups ---------------------------------------------------------------

    private fun confirmImportSaves() {
        // Importing asks for confirmation first, and only then opens the zip picker.
        AlertDialog.Builder(this)
            .setTitle(R.string.saves_import_title)
            .setMessage(R.string.saves_import_warning)
            .setPositiveButton(R.string.saves_import_ok) { _, _ -> openDocument("application/zip", REQ_IMPORT_SAVES) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // -- mods -------------------------------------------------------------------------

    private fun showMods() {
        // The list is read once when the dialog opens; the positions in the handlers below index
        // this snapshot.
        val mods = ModSettings.list(this)
        AlertDialog.Builder(this)
            .setTitle(R.string.menu_mods)
            .setMultiChoiceItems(
                mods.map { if (it.version.isEmpty()) it.name else "${it.name} ${it.version}" }.toTypedArray(),
                mods.map { it.enabled }.toBooleanArray(),
            ) { _, which, on -> ModSettings.setEnabled(this, mods[which].id, on) }
            .setPositiveButton("Import") { _, _ -> openDocument("*/*", REQ_IMPORT_MOD) }
            .setNeutralButton("Remove") { _, _ ->
                AlertDialog.Builder(this)
                    .setTitle("Remove a mod")
                    .setItems(mods.map { it.name }.toTypedArray()) { _, which ->
                        ModSettings.forget(this, mods[which].id)
                        // The mod is dropped from ModSettings before its folder is deleted.
                        mods[which].folder.deleteRecursively()
                    }
                    .show()
            }
            .show()
    }

    private fun importMod(uri: android.net.Uri) {
        // The copy, the identification and the reserved-id check run on the UI thread; each
        // failure shows a toast and stops the import.
        val picked = ModImporter.copyPicked(this, uri) ?: return toast("The file could not be read.")
        val id = ModImporter.identify(picked.file)?.first
        if (id == null) {
            // For a file with no id, detect supplies a kind and a detail for the message.
            val (kind, detail) = ModImporter.detect(picked.file)
            return toast("${picked.displayName} is not a mod ($kind: $detail).")
        }
        if (id in ModImporter.RESERVED_IDS) return toast("The mod id $id is reserved.")
        // The import runs off the UI thread; the result is handled back on it.
        Thread {
            // The import itself runs on the worker thread; settings changes and toasts happen back
            // on the UI thread.
            val result = ModImporter.importFile(this, picked.file)
            runOnUiThread {
                when (result) {
                    is ModImporter.Result.Added -> {
                        // A newly added mod goes to the end of the order and is turned on.
                        ModSettings.placeLast(this, result.id)
                        ModSettings.setEnabled(this, result.id, true)
                        toast("Added ${result.name}" + (if (result.replaced) ", replacing the earlier copy" else "") +
                            ": ${result.filesChanged} files changed." + result.warnings.joinToString("") { "\n$it" })
                    }
                    is ModImporter.Result.Failed -> toast(result.message)
                }
            }
        }.start()
    }
}
