// Stand-in for the system document picker, on Robolectric: answers the app's ACTION_OPEN_DOCUMENT
// with RESULT_OK and a content:// URI of a file that the run chose, served by the small provider
// below (DISPLAY_NAME and the file's bytes, from the file or, as streaming providers do, through a
// pipe of unknown length), or with RESULT_CANCELED when the user backs out.
package stubs

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class Picker : ContentProvider() {
    override fun onCreate() = true

    /**
     * Projection, selection and sort are ignored: the cursor always has one row with both
     * DISPLAY_NAME and SIZE.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        File(uri.path!!).let { file ->
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(uri.path!!)
        if (uri.getQueryParameter("pipe") == null) return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val pipe = File.createTempFile("pipe", null).apply { delete() }
        check(ProcessBuilder("mkfifo", pipe.path).start().waitFor() == 0)
        thread(isDaemon = true) { runCatching { pipe.outputStream().use { it.write(file.readBytes()) } } }
        return ParcelFileDescriptor.open(pipe, ParcelFileDescriptor.MODE_READ_ONLY).also { pipe.delete() }
    }

    /**
     * Every URI reports application/octet-stream, and insert, delete and update change nothing.
     */
    override fun getType(uri: Uri) = "application/octet-stream"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /** Answers the document request that the activity started last: with the file, or backs out with null. */
        fun answer(activity: Activity, file: File?, pipe: Boolean = false) {
            Robolectric.setupContentProvider(Picker::class.java, "stubs.picker")
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            check(request.action == Intent.ACTION_OPEN_DOCUMENT && request.hasCategory(Intent.CATEGORY_OPENABLE))
            if (file == null) {
                shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
            } else {
                val uri = Uri.parse("content://stubs.picker" + file.absolutePath + if (pipe) "?pipe" else "")
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
            }
        }
    }
}
