package com.obnelor.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Robolectric has no MediaStore: this provider for the "media" authority keeps each inserted row
 * and the bytes written to it, and answers queries by RELATIVE_PATH.
 */
class TestMediaProvider : ContentProvider() {
    class Row(val uri: Uri, val values: ContentValues, val file: File)

    val rows = mutableListOf<Row>()
    // Set by a test to make every insert fail, as a full or unavailable MediaStore does.
    var refuseInserts = false
    // The thread of the last open, so a test can tell whether a copy ran on the main thread.
    var openedOn: Thread? = null
    private var nextId = 1L

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (refuseInserts) return null
        val stored = ContentValues(values)
        // MediaStore keeps folders with a trailing slash.
        stored.put(MediaColumns.RELATIVE_PATH, stored.getAsString(MediaColumns.RELATIVE_PATH).removeSuffix("/") + "/")
        if (!stored.containsKey(MediaColumns.DATE_MODIFIED)) {
            stored.put(MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
        }
        val dir = File(context!!.cacheDir, "media").apply { mkdirs() }
        val row = Row(ContentUris.withAppendedId(uri, nextId++), stored, File.createTempFile("row", null, dir))
        rows += row
        return row.uri
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rows.first { it.uri == uri }
        openedOn = Thread.currentThread()
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(projection)
        rows.filter { it.uri.toString().startsWith("$uri/") && it.values.getAsString(MediaColumns.RELATIVE_PATH) == args!![0] }
            .forEach { row ->
                cursor.addRow(projection!!.map { column ->
                    when (column) {
                        MediaColumns._ID -> ContentUris.parseId(row.uri)
                        MediaColumns.SIZE -> row.file.length()
                        else -> row.values.get(column)
                    }
                })
            }
        return cursor
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = if (rows.removeIf { it.uri == uri }) 1 else 0

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** FileProvider keeps each authority's roots in a static cache, which outlives a test's folders. */
fun resetFileProviderCache() {
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}

fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

/** Clicks and lets the posted work (dialog listeners, layout) run. */
fun tap(view: View) {
    view.performClick()
    idle()
}

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

/**
 * Answers the app's "create document" request with [target], as the system picker would. The
 * target is made only once the request is there, as a picker makes it.
 */
fun pickDocument(activity: Activity, target: () -> Uri) {
    waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target()))
}

/** A Downloads row to hand over as the picked document, so that the write goes through [media]. */
fun pickedRow(media: TestMediaProvider): Uri {
    media.refuseInserts = false
    return media.context!!.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        ContentValues().apply { put(MediaColumns.RELATIVE_PATH, "Download") })!!
}

/** Runs the main looper until the app's background job has reported back. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
        idle()
    }
}

fun waitForToast(text: Int) =
    waitFor { ShadowToast.getTextOfLatestToast() == RuntimeEnvironment.getApplication().getString(text) }
