/*
 * Records video with CameraX into the app's plain recording folder, and opens the file list and a
 * language picker. onCreate wires the buttons, then either starts the camera at once or first asks
 * for camera and microphone access. startCamera binds a preview and a VideoCapture, and stores the
 * capture in videoCapture only when binding succeeds. startRecording needs that capture; it keeps
 * the running Recording in activeRecording and locks the record and switch buttons until the
 * Finalize event, which stopRecording triggers through stop().
 */
package com.obnelor.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import com.obnelor.app.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding

    // Null until the camera is bound, so recording cannot start before there is a camera.
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Set by startRecording and cleared by the Finalize event, so it is non-null from the start of
     * a recording until its file is finalized; stopRecording reads it to decide what to do.
     */
    private var activeRecording: Recording? = null
    /**
     * False selects the back camera; startCamera and updateCameraSwitchText both read it.
     */
    private var useFrontCamera = false

    /**
     * Registered as a property so it exists before the activity starts, as the Activity Result API
     * requires. The camera starts only if every requested permission came back granted; denying
     * either one leaves a message and no camera.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        if (results.values.all { it }) {
            startCamera()
        } else {
            binding.statusText.setText(R.string.need_permissions)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Sets the label before any click so it matches the initial back camera.
        updateCameraSwitchText()
        binding.recordButton.setOnClickListener { startRecording() }
        binding.stopButton.setOnClickListener { stopRecording() }
        binding.cameraSwitchButton.setOnClickListener {
            // The flag flips first, so the label and the rebind in startCamera both see the new
            // camera.
            useFrontCamera = !useFrontCamera
            updateCameraSwitchText()
            startCamera()
        }
        binding.filesButton.setOnClickListener {
            startActivity(Intent(this, FileListActivity::class.java))
        }
        binding.languageButton.setOnClickListener { showLanguageDialog() }

        // When both permissions are already held the prompt is skipped; otherwise the launcher
        // callback decides whether the camera starts.
        if (REQUIRED_PERMISSIONS.all {
                ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
            }) {
            startCamera()
        } else {
            permissionLauncher.launch(REQUIRED_PERMISSIONS)
        }
    }

    private fun startCamera() {
        binding.statusText.setText(R.string.camera_starting)
        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The provider arrives asynchronously; the listener runs on the main executor, so it may
        // touch the views and the fields the click handlers read.
        providerFuture.addListener({
            try {
                val provider = providerFuture.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(binding.previewView.surfaceProvider)
                // Each start builds a new Recorder and capture, so the capture that startRecording
                // uses belongs to the current binding.
                val capture = VideoCapture.withOutput(Recorder.Builder().build())
                val selector = if (useFrontCamera) {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                } else {
                    CameraSelector.DEFAULT_BACK_CAMERA
                }
                // Rebinding replaces the camera of a previous start, e.g. after a switch.
                provider.unbindAll()
                provider.bindToLifecycle(this, selector, preview, capture)
                // Stored only after binding succeeds, so a failed start leaves the record button
                // doing nothing.
                videoCapture = capture
                binding.statusText.setText(R.string.ready_to_record)
            } catch (_: Exception) {
                videoCapture = null
                binding.statusText.setText(R.string.camera_start_failed)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Without a bound capture the tap does nothing. The file name comes from the clock, e.g.
     * VID_123.mp4 when currentTimeMillis returns 123.
     */
    private fun startRecording() {
        val capture = videoCapture ?: return
        val file = AppStorage.createPlainRecordingFile(this, "VID_${System.currentTimeMillis()}.mp4")
        // The camera only starts once both permissions were granted, so audio is allowed here.
        activeRecording = capture.output
            .prepareRecording(this, FileOutputOptions.Builder(file).build())
            .withAudioEnabled()
            .start(ContextCompat.getMainExecutor(this)) { event ->
                when (event) {
                    is VideoRecordEvent.Start -> binding.statusText.setText(R.string.recording_in_progress)
                    is VideoRecordEvent.Finalize -> {
                        // Finalize arrives both after a normal stop and after an error, so this is
                        // where the field clears and the controls unlock; hasError picks the
                        // message.
                        activeRecording = null
                        setRecordingControls(recording = false)
                        binding.statusText.setText(
                            if (event.hasError()) R.string.recording_error else R.string.recording_saved
                        )
                    }
                }
            }
        // Locks the controls right after start rather than on the Start event; the switch is
        // locked because startCamera would unbindAll the capture being recorded.
        setRecordingControls(recording = true)
    }

    private fun stopRecording() {
        // A local copy keeps the null check valid while stop runs.
        val recording = activeRecording
        if (recording == null) {
            binding.statusText.setText(R.string.no_active_recording)
            return
        }
        // The Finalize event reports the outcome once the file is written.
        binding.statusText.setText(R.string.finishing_recording)
        recording.stop()
    }

    /**
     * The stop button stays enabled in both states; stopRecording reports when nothing is
     * recording.
     */
    private fun setRecordingControls(recording: Boolean) {
        binding.recordButton.isEnabled = !recording
        binding.cameraSwitchButton.isEnabled = !recording
    }

    /**
     * E.g. while the back camera is in use, useFrontCamera is false and the label is
     * camera_front_button.
     */
    private fun updateCameraSwitchText() {
        // The button names the camera it switches to.
        binding.cameraSwitchButton.setText(
            if (useFrontCamera) R.string.camera_back_button else R.string.camera_front_button
        )
    }

    private fun showLanguageDialog() {
        // Each label is paired with a BCP 47 language tag; the dialog's item index picks the same
        // pair, e.g. which = 1 gives pl, applied app-wide through AppCompatDelegate.
        val languages = listOf(
            R.string.lang_english to "en",
            R.string.lang_polish to "pl",
            R.string.lang_german to "de",
            R.string.lang_french to "fr",
            R.string.lang_chinese to "zh"
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.language_dialog_title)
            .setItems(languages.map { getString(it.first) }.toTypedArray()) { _, which ->
                AppCompatDelegate.setApplicationLocales(
                    LocaleListCompat.forLanguageTags(languages[which].second)
                )
            }
            .show()
    }

    private companion object {
        /**
         * Camera and microphone are requested together; recording always enables audio, so the
         * camera starts only once both are granted.
         */
        val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }
}
