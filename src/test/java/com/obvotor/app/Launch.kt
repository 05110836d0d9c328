/*
 * The start of the app under Robolectric, its host here: does the device's part and no more.
 * DocProvider serves a file as the system's document picker would; Launch picks the disc named
 * by -Ddisc=PATH, lets MainActivity copy it, opens the game screen that MainActivity asks for
 * and prints the engine's status. Run it with: mvn -q test -Dtest=Launch -Ddisc=/path/to/game.iso
 */
package com.obvotor.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Serves any file by its path: its display name and size, and a real file descriptor. */
class DocProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       args: Array<out String>?, sort: String?): Cursor {
        val file = File(uri.path!!)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .apply { addRow(arrayOf<Any>(file.name, file.length())) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        gate.await().let { ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.parseMode(mode)) }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        private const val AUTHORITY = "com.obvotor.app.test.docs"

        /** Files are served once this is open; a test holds it to keep a copy running. */
        var gate = java.util.concurrent.CountDownLatch(0)

        fun uri(file: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build()

        fun register() { Robolectric.setupContentProvider(DocProvider::class.java, AUTHORITY) }

        /** Answers the picker that [activity] opened last with [file], or cancels it for null. */
        fun answer(activity: Activity, file: File?) {
            val shadow = shadowOf(activity)
            val request = shadow.nextStartedActivityForResult
            shadow.receiveResult(request.intent,
                if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
                file?.let { Intent().setData(uri(it)) })
        }

        /** Runs the main looper until [activity] starts another of the app's activities, as after the disc copy. */
        fun awaitStarted(activity: Activity): Intent {
            repeat(3000) {
                shadowOf(Looper.getMainLooper()).idle()
                shadowOf(activity).nextStartedActivity?.takeIf { it.component != null }?.let { return it }
                Thread.sleep(10)
            }
            error("nothing was started")
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val disc = File(System.getProperty("disc") ?: error("name the disc image with -Ddisc=PATH"))
        DocProvider.register()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        DocProvider.answer(main, disc)
        val game = Robolectric.buildActivity(GameActivity::class.java, DocProvider.awaitStarted(main)).setup()
        println(NativeBridge.status())
        game.destroy()
    }
}
