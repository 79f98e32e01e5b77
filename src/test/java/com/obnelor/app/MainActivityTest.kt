/*
 * Robolectric tests drive the main screen through its launcher entry, the camera and audio
 * permission outcomes, the stop and files buttons and the language dialog. They read results from
 * the status text, the started intents and the latest dialog. Tests on the camera path use
 * launchWithPermissions, which grants both permissions before the activity is built and then runs
 * the main looper until the status leaves the starting text, so every check sees the final start
 * result.
 */
package com.obnelor.app

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.obnelor.app.databinding.ItemFileEntryBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = InstrumentationRegistry.getInstrumentation().targetContext as Application

    /**
     * Permissions are granted on the shadow application before setup, so the activity finds them
     * already held and goes on to start the camera without asking.
     */
    private fun launchWithPermissions(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // CameraX starts on its own threads: a test that ends mid-start leaves the shared provider
        // waiting on a main looper that was reset, and a late report would overwrite the status.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
            waitFor { status(activity) != app.getString(R.string.camera_starting) }
        }
    }

    /**
     * Status checks compare against app.getString rather than literal words, so they follow
     * whatever locale the resources resolve to.
     */
    private fun status(activity: MainActivity) = activity.findViewById<TextView>(R.id.statusText).text.toString()

    @Test
    fun launcherStartsMainScreen() {
        // The double bang fails the test at once if the package has no launcher intent.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        // Only fixed texts are checked here, so unlike launchWithPermissions there is no wait for
        // the camera status.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(app.getString(R.string.beta_notice), activity.findViewById<TextView>(R.id.betaNoticeText).text.toString())
        assertEquals(app.getString(R.string.camera_front_button), activity.findViewById<TextView>(R.id.cameraSwitchButton).text.toString())
    }

    @Test
    fun grantedPermissionsStartCameraAndReportNoCamera() {
        val activity = launchWithPermissions()
        // Robolectric has no camera: the start must end in a failure, not in "ready".
        assertEquals(app.getString(R.string.camera_start_failed), status(activity))

        // Pressing record after a failed start must leave the failure status in place and the
        // button enabled.
        tap(activity.findViewById(R.id.recordButton))
        assertEquals(app.getString(R.string.camera_start_failed), status(activity))
        assertTrue(activity.findViewById<TextView>(R.id.recordButton).isEnabled)
    }

    @Test
    fun refusedPermissionsShowNeedPermissions() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Nothing is granted in this test, so setup makes the activity request permissions; the
        // shadow keeps that last request, whose order must be camera then audio.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())

        // The deprecated callback is called directly with one denial per requested permission, in
        // the same order, as the system dialog would report two refusals.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.need_permissions), status(activity))
    }

    @Test
    fun stopWithNothingRecording() {
        val activity = launchWithPermissions()
        tap(activity.findViewById(R.id.stopButton))
        assertEquals(app.getString(R.string.no_active_recording), status(activity))
    }

    @Test
    fun filesButtonOpensListWithTheRecording() {
        // The recording is written before launch so the list already holds it as its first row.
        AppStorage.createPlainRecordingFile(app, "VID_1.mp4").writeBytes(ByteArray(10))
        val activity = launchWithPermissions()
        tap(activity.findViewById(R.id.filesButton))

        // The tap only records the intent in the shadow; the list activity is built from it by
        // hand, and idle lets rows load and lay out so getChildAt(0) is not null.
        val started = shadowOf(activity).nextStartedActivity
        val files = Robolectric.buildActivity(FileListActivity::class.java, started).setup().get()
        idle()
        val row = ItemFileEntryBinding.bind(files.findViewById<RecyclerView>(R.id.filesRecyclerView).getChildAt(0))
        assertEquals("VID_1.mp4", row.fileNameText.text.toString())
        assertEquals(app.getString(R.string.encrypt_existing_button), row.encryptButton.text.toString())
    }

    @Test
    fun languageChoiceIsApplied() {
        val activity = launchWithPermissions()
        tap(activity.findViewById(R.id.languageButton))
        val dialog = latestDialog()
        assertEquals(app.getString(R.string.language_dialog_title),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // Five choices are offered; position 2 is Deutsch, and clicking it must set the
        // application locales to the single tag de.
        assertEquals(5, dialog.listView.adapter.count)
        assertEquals("Deutsch", dialog.listView.adapter.getItem(2))

        dialog.listView.performItemClick(null, 2, 2)
        idle()
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // A German configuration context checks the translated string directly, without waiting
        // for the activity to be recreated.
        val german = app.createConfigurationContext(Configuration().apply { setLocale(Locale.GERMAN) })
        assertEquals("Aufnehmen", german.getString(R.string.record_button))
    }
}
