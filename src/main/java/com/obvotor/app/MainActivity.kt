/*
 * The launch activity makes sure a disc URI is stored, asking the user to pick one until a pick is
 * accepted. It then copies the disc on a worker thread through DiscImport and starts GameActivity
 * with the copied file's path. A cancelled pick finishes the activity.
 */
package com.obvotor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

class MainActivity : Activity() {

    companion object {
        private const val REQ_PICK_DISC = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (RomStore.get(this) != null) {
            openGame()
        } else {
            Toast.makeText(this, R.string.pick_disc, Toast.LENGTH_LONG).show()
            startActivityForResult(RomStore.pickerIntent(), REQ_PICK_DISC)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_PICK_DISC) return

        // A cancelled pick, or a result without a URI, ends the activity instead of asking again.
        val uri = if (resultCode == RESULT_OK) data?.data else null
        if (uri == null) { finish(); return }

        // A rejected pick shows a notice and reopens the picker, so this loop ends only on
        // acceptance or cancellation.
        if (RomStore.accept(this, uri)) {
            openGame()
        } else {
            Toast.makeText(this, R.string.rom_not_disc, Toast.LENGTH_LONG).show()
            startActivityForResult(RomStore.pickerIntent(), REQ_PICK_DISC)
        }
    }

    private fun openGame() {
        val uri = RomStore.get(this) ?: return
        Toast.makeText(this, "Preparing the disc…", Toast.LENGTH_SHORT).show()
        // The disc copy runs off the UI thread; the result is handled back on it.
        Thread {
            // Any exception from the copy, including FileNotFoundException, becomes null and is
            // reported as a failed open.
            val path = try { DiscImport.importDisc(this, uri) } catch (e: Exception) { null }
            runOnUiThread {
                // A recreated activity runs its own copy and opens the game itself.
                if (isChangingConfigurations) return@runOnUiThread
                if (path == null) {
                    Toast.makeText(this, R.string.disc_open_failed, Toast.LENGTH_LONG).show()
                } else {
                    startActivity(Intent(this, GameActivity::class.java).putExtra(DiscImport.EXTRA_DISC_PATH, path))
                    // Finishing here keeps this activity off the back stack behind the game.
                    finish()
                }
            }
        }.start()
    }

}
