/*
 * Records camera video as a chain of short plain MP4 segments and encrypts each finished segment
 * into one encrypted output, then reports the finished file. startRecording fixes the writer and
 * session state and posts the first segment to a camera HandlerThread. Each segment is rotated out
 * by a delayed runnable, stopped and saved, and queued on a single-thread executor that checks it,
 * appends it to the writer and deletes the plain file. A shared pending counter and fatal-error
 * flag decide when the writer is finished or aborted. start must run before recording, and stop
 * shuts the encryption executor down for good.
 */
package com.obnelor.app.pro

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.CamcorderProfile
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import android.view.TextureView
import androidx.core.content.ContextCompat
import com.obnelor.app.R
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Camera callbacks, segment rotation and finalization run on the camera HandlerThread, encryption
 * runs on the crypto thread, and public methods run on the caller's thread. Only the segment
 * counter and the error flag are atomic, and maybeFinalizeSession is the one synchronized method.
 */
class ProRecorderEngine(
    private val context: Context,
    private val textureView: TextureView,
    private val listener: Listener
) {
    /**
     * The first four callbacks are always posted to the main looper. onCameraFacingChanged is
     * called directly on the thread that calls start or toggleCamera.
     */
    interface Listener {
        fun onUiStateChanged(isRecording: Boolean, isBusy: Boolean)
        fun onStatusChanged(message: String)
        fun onSessionError(message: String)
        fun onSessionFinished(file: File)
        fun onCameraFacingChanged(isFront: Boolean)
    }

    /**
     * startRecording zero-fills passwordChars whether or not the writer is created, so the
     * caller's array is blank afterwards. settings stays reachable through activeRequest for the
     * segment length and strictVerification.
     */
    class RecordingRequest(
        val displayName: String,
        val passwordChars: CharArray,
        val settings: ProSettings
    )

    private val cameraManager = context.getSystemService(CameraManager::class.java)
    private val mainHandler = Handler(context.mainLooper)
    /**
     * A single thread appends segments in the order they were queued. stop shuts it down, and
     * after that any new execute call is rejected, so an engine cannot record again once stopped.
     */
    private val cryptoExecutor = Executors.newSingleThreadExecutor()
    /**
     * Counts segments queued for encryption whose task has not yet finished. It is raised on the
     * camera thread and lowered on the crypto thread.
     */
    private val pendingPlainSegments = AtomicInteger(0)
    /**
     * This flag is set by abortSession and by every dispatchError, including preview errors, and
     * cleared only by startRecording. While it is set, a finalized segment never starts the next
     * one, and the writer is aborted instead of finished.
     */
    private val fatalErrorRaised = AtomicBoolean(false)

    private var cameraThread: HandlerThread? = null
    private var cameraHandler: Handler? = null
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var mediaRecorder: MediaRecorder? = null
    private var currentProfile: CamcorderProfile? = null
    /**
     * This default is used only until openCamera or createMediaRecorder sets the size from the
     * chosen profile. It sizes the preview buffer.
     */
    private var currentVideoSize = Size(640, 480)
    private var currentPreviewSurface: Surface? = null
    private var currentCameraId: String? = null
    private var isFrontCamera = false
    private var isRecording = false
    private var isBusy = false
    /**
     * This flag is set by stop, stopRecording and abortSession, and reset by startRecording. It
     * turns rotateRunnable into a no-op and makes the next finalization end the session.
     */
    private var stopRequested = false

    private var activeRequest: RecordingRequest? = null
    private var activeWriter: ProCrypto.ProEncryptedFileWriter? = null
    private var activeOutput: ProEncryptedOutput? = null
    private var activeSessionId: String? = null
    /**
     * The index advances only after a segment is saved, so a failed segment's index is reused by
     * the next plain file.
     */
    private var currentSegmentIndex = 0
    private var currentSegmentFile: File? = null
    private var recordingStartElapsedMs = 0L
    /**
     * Offset = segment start − recording start. Example: recording began at 1,000,000 ms elapsed
     * and a segment starts at 1,010,250, so its offset is 10,250 ms.
     */
    private var currentSegmentStartElapsedMs = 0L
    private var currentSegmentStartOffsetMs = 0L

    // Closes the current segment and starts the next one once the segment duration has elapsed.
    private val rotateRunnable = Runnable {
        // This runs on the camera thread when the delay set in createRecordingSession expires.
        // finalizeCurrentSegment posts again, so the switch to the next segment happens one
        // message later.
        if (!stopRequested && isRecording) {
            finalizeCurrentSegment(startNext = true)
        }
    }

    /**
     * This listener is installed only when the texture was not yet available at start.
     */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: android.graphics.SurfaceTexture, width: Int, height: Int) {
            openCamera()
        }

        override fun onSurfaceTextureSizeChanged(surface: android.graphics.SurfaceTexture, width: Int, height: Int) {
        }

        override fun onSurfaceTextureDestroyed(surface: android.graphics.SurfaceTexture): Boolean {
            if (isRecording) {
                // The running segment is stopped and saved and the output finished first; the
                // camera closes and the texture is released after that, on the camera thread.
                stopRecording()
                cameraHandler?.post {
                    closeCamera()
                    surface.release()
                }
                // Returning false tells the TextureView not to release the SurfaceTexture itself,
                // because the posted block does it.
                return false
            }
            // When not recording, the camera closes at once on the thread delivering this
            // callback.
            closeCamera()
            return true
        }

        override fun onSurfaceTextureUpdated(surface: android.graphics.SurfaceTexture) {
        }
    }

    /**
     * Working files are cleaned up first. The thread starts before openCamera because openCamera
     * returns without a camera handler.
     */
    fun start() {
        ProStorage.cleanupWorkingFiles(context)
        startCameraThread()
        if (textureView.isAvailable) {
            openCamera()
        } else {
            textureView.surfaceTextureListener = surfaceTextureListener
        }
        listener.onCameraFacingChanged(isFrontCamera)
        dispatchUiState()
    }

    fun stop() {
        stopRequested = true
        // Cancelling the rotation keeps a pending timer from starting a new segment before the
        // final one is posted.
        cameraHandler?.removeCallbacks(rotateRunnable)
        if (isRecording) {
            finalizeCurrentSegment(startNext = false)
            // Queued behind the finalization, so the segment is saved before the camera and its
            // thread close.
            cameraHandler?.post {
                closeCamera()
                stopCameraThread()
            }
        } else {
            closeCamera()
            stopCameraThread()
        }
        // shutdown still lets encryption tasks that are already queued run. Their final
        // maybeFinalizeSession can still finish the output.
        cryptoExecutor.shutdown()
    }

    fun toggleCamera() {
        // Switching is refused while a segment records or encryption is pending. The flag flips
        // first because selectCameraId reads it.
        if (isRecording || isBusy) {
            return
        }
        isFrontCamera = !isFrontCamera
        listener.onCameraFacingChanged(isFrontCamera)
        reopenCamera()
    }

    fun startRecording(request: RecordingRequest) {
        if (!hasCameraPermission()) {
            dispatchError(context.getString(R.string.need_permissions))
            return
        }
        // A missing device also covers a camera that was disconnected, since onDisconnected clears
        // cameraDevice.
        if (cameraDevice == null || !textureView.isAvailable) {
            dispatchError(context.getString(R.string.camera_starting))
            return
        }
        if (isRecording || isBusy) {
            return
        }

        ProStorage.cleanupWorkingFiles(context)
        val output = ProStorage.createEncryptedOutput(context, request.displayName)
        // If the writer cannot be created, the output is left unused and nothing is recording. The
        // password is still wiped before the error is reported.
        val writer = try {
            ProCrypto.createWriter(output, request.passwordChars, request.settings)
        } catch (_: Exception) {
            request.passwordChars.fill('\u0000')
            dispatchError(context.getString(R.string.pro_create_recording_failed))
            return
        }
        request.passwordChars.fill('\u0000')

        // All session state is reset here before the first segment is posted. This includes
        // clearing an error flag left by an earlier dispatchError.
        fatalErrorRaised.set(false)
        stopRequested = false
        activeRequest = request
        activeWriter = writer
        activeOutput = output
        activeSessionId = ProStorage.generateSessionId()
        currentSegmentIndex = 0
        pendingPlainSegments.set(0)
        // Segment offsets are measured from this elapsed-realtime value. That clock keeps counting
        // through deep sleep.
        recordingStartElapsedMs = SystemClock.elapsedRealtime()
        isBusy = false
        isRecording = true
        dispatchStatus(context.getString(R.string.pro_recording_starting))
        dispatchUiState()
        startNextSegment()
    }

    fun stopRecording() {
        if (!isRecording) {
            return
        }
        stopRequested = true
        dispatchStatus(context.getString(R.string.pro_finalizing))
        // The override shows busy at once, before the posted finalization has queued the last
        // segment and set isBusy.
        dispatchUiState(isBusyOverride = true)
        cameraHandler?.removeCallbacks(rotateRunnable)
        finalizeCurrentSegment(startNext = false)
    }

    private fun startNextSegment() {
        cameraHandler?.post {
            // The segment just finalized is already counted. A value above 1 means the previous
            // segment was still being encrypted when this one ended, so recording is aborted
            // instead of letting plain files pile up.
            if (pendingPlainSegments.get() > 1) {
                abortSession(context.getString(R.string.pro_device_too_slow))
                return@post
            }
            val device = cameraDevice
            if (device == null) {
                abortSession(context.getString(R.string.camera_start_failed))
                return@post
            }
            val sessionId = activeSessionId
            if (sessionId == null) {
                abortSession(context.getString(R.string.pro_create_recording_failed))
                return@post
            }
            // One plain file is created per session id and segment index.
            val file = ProStorage.createPlainSegmentFile(context, sessionId, currentSegmentIndex)
            val recorder = try {
                createMediaRecorder(file)
            } catch (_: Exception) {
                abortSession(context.getString(R.string.pro_segment_start_failed))
                return@post
            }
            currentSegmentFile = file
            mediaRecorder = recorder
            // The segment's offset and duration are measured from here, before the capture session
            // is configured. The recorder itself starts later, in onConfigured.
            currentSegmentStartElapsedMs = SystemClock.elapsedRealtime()
            currentSegmentStartOffsetMs = currentSegmentStartElapsedMs - recordingStartElapsedMs
            createRecordingSession(device, recorder)
        }
    }

    private fun finalizeCurrentSegment(startNext: Boolean) {
        cameraHandler?.post {
            // Fields are taken and cleared before anything is stopped, so closeCamera or a later
            // finalization never touches this recorder or session again.
            cameraHandler?.removeCallbacks(rotateRunnable)
            val segmentFile = currentSegmentFile
            val recorder = mediaRecorder
            val session = captureSession
            currentSegmentFile = null
            mediaRecorder = null
            captureSession = null

            // The session may already be closed or failed, so errors from stopRepeating and
            // abortCaptures are ignored and close still runs.
            try {
                session?.stopRepeating()
            } catch (_: Exception) {
            }
            try {
                session?.abortCaptures()
            } catch (_: Exception) {
            }
            session?.close()

            val segmentReady = if (recorder != null && segmentFile != null) {
                val saved = try {
                    // MediaRecorder.stop throws when it got no valid data, for example a recorder
                    // whose session failed before start. That file is deleted and the segment
                    // counts as not ready.
                    recorder.stop()
                    segmentFile.exists() && segmentFile.length() > 0L
                } catch (_: Exception) {
                    segmentFile.delete()
                    false
                } finally {
                    try {
                        recorder.reset()
                    } catch (_: Exception) {
                    }
                    try {
                        recorder.release()
                    } catch (_: Exception) {
                    }
                }
                saved
            } else {
                false
            }

            if (segmentReady && segmentFile != null) {
                // Example: the segment started at 5,000 ms elapsed and finalization runs at 15,040
                // ms, giving 10,040 ms. A zero-length span is raised to 1 ms.
                val durationMs = (SystemClock.elapsedRealtime() - currentSegmentStartElapsedMs)
                    .toInt()
                    .coerceAtLeast(1)
                enqueueSegmentEncryption(segmentFile, currentSegmentIndex, currentSegmentStartOffsetMs, durationMs)
                currentSegmentIndex += 1
            }

            // Any of the three conditions ends recording. Preview is then restored, and
            // maybeFinalizeSession finishes the output only when no encryption is pending.
            if (stopRequested || !startNext || fatalErrorRaised.get()) {
                isRecording = false
                createPreviewSession()
                maybeFinalizeSession()
            } else {
                startNextSegment()
            }
        }
    }

    /**
     * Runs on the camera thread inside finalizeCurrentSegment. It hands one saved plain segment to
     * the crypto thread.
     */
    private fun enqueueSegmentEncryption(
        segmentFile: File,
        segmentIndex: Int,
        segmentStartOffsetMs: Long,
        segmentDurationMs: Int
    ) {
        val writer = activeWriter
        // With no writer the session is already torn down, so the plain file is only deleted.
        if (writer == null) {
            segmentFile.delete()
            return
        }
        // If activeRequest is already cleared, verification falls back to the stored settings.
        val settings = activeRequest?.settings ?: ProSettingsStore.load(context)
        // The counter is raised before the task is submitted, so maybeFinalizeSession cannot
        // finish the writer while this segment is still queued.
        pendingPlainSegments.incrementAndGet()
        isBusy = true
        dispatchUiState()
        cryptoExecutor.execute {
            try {
                validateSegment(segmentFile)
                writer.appendSegment(
                    sourceFile = segmentFile,
                    metadata = ProCrypto.SegmentAppendMetadata(
                        index = segmentIndex,
                        startOffsetMs = segmentStartOffsetMs,
                        durationMs = segmentDurationMs
                    ),
                    strictVerification = settings.strictVerification
                )
                // The status shows a 1-based number: segment index 0 is reported as 1.
                dispatchStatus(context.getString(R.string.pro_segment_encrypted, segmentIndex + 1))
            } catch (_: Exception) {
                abortSession(context.getString(R.string.pro_segment_encrypt_failed))
            } finally {
                // The plain file is always deleted and the counter lowered. The task finishing
                // last therefore triggers finalization of the output.
                if (segmentFile.exists()) {
                    segmentFile.delete()
                }
                pendingPlainSegments.decrementAndGet()
                maybeFinalizeSession()
            }
        }
    }

    /**
     * Called from both the camera thread and the crypto thread, so it is synchronized: only one of
     * them takes the writer. The output is finished only when recording has stopped and no segment
     * is pending.
     */
    @Synchronized
    private fun maybeFinalizeSession() {
        // While recording, only the UI is refreshed. The finalization that ends recording calls
        // this again.
        if (isRecording) {
            dispatchUiState()
            return
        }
        // The finally block of each encryption task calls this again, so the last task to finish
        // completes the session.
        if (pendingPlainSegments.get() > 0) {
            isBusy = true
            dispatchUiState()
            return
        }

        // A later call finds writer and output null and only refreshes the UI.
        val writer = activeWriter
        val output = activeOutput
        activeWriter = null
        activeOutput = null
        activeRequest = null
        activeSessionId = null
        isBusy = false

        // After a fatal error the writer is aborted. Neither a finished file nor onSessionFinished
        // is produced.
        if (fatalErrorRaised.get()) {
            writer?.abort()
            dispatchUiState()
            return
        }

        if (writer != null && output != null) {
            try {
                val finalFile = writer.finish()
                dispatchUiState()
                dispatchStatus(context.getString(R.string.pro_recording_finished, finalFile.name))
                mainHandler.post {
                    listener.onSessionFinished(finalFile)
                }
            } catch (_: Exception) {
                // If finish fails, the writer is aborted, and the error also sets the fatal flag
                // through dispatchError.
                writer.abort()
                dispatchError(context.getString(R.string.pro_finalize_failed))
            }
        } else {
            dispatchUiState()
        }
    }

    private fun abortSession(message: String) {
        // Only the first abort since startRecording goes further. If dispatchError already set the
        // flag, this returns at once.
        if (!fatalErrorRaised.compareAndSet(false, true)) {
            return
        }
        stopRequested = true
        mainHandler.post {
            listener.onSessionError(message)
        }
        // Teardown is posted to the camera thread so it can be called from the crypto thread too.
        // If the camera thread has stopped, nothing is posted.
        cameraHandler?.post {
            if (isRecording) {
                // While recording, finalization stops and saves whatever the recorder holds,
                // restores preview, and then finishes or aborts the writer.
                finalizeCurrentSegment(startNext = false)
            } else {
                maybeFinalizeSession()
            }
        }
    }

    /**
     * Runs on the crypto thread. A segment must be non-empty, and the retriever must read a
     * numeric duration from it. Any exception, including from setDataSource, makes the encryption
     * task abort the session.
     */
    private fun validateSegment(segmentFile: File) {
        if (!segmentFile.exists() || segmentFile.length() <= 0L) {
            throw IllegalStateException("empty segment")
        }
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(segmentFile.absolutePath)
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            if (durationMs.isNullOrBlank() || durationMs.toLongOrNull() == null) {
                throw IllegalStateException("segment metadata missing")
            }
        } finally {
            retriever.release()
        }
    }

    /**
     * Restores a preview-only session after recording ends or the camera opens. It returns quietly
     * when the device or texture is missing.
     */
    private fun createPreviewSession() {
        val device = cameraDevice ?: return
        val texture = textureView.surfaceTexture ?: return
        // The buffer is sized to the recording profile so preview and recording share the same
        // frame size.
        texture.setDefaultBufferSize(currentVideoSize.width, currentVideoSize.height)
        val surface = Surface(texture)
        currentPreviewSurface?.release()
        currentPreviewSurface = surface
        val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        builder.addTarget(surface)
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
        device.createCaptureSession(
            listOf(surface),
            object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // A previous session still stored here is closed before the new one replaces
                    // it.
                    captureSession?.close()
                    captureSession = session
                    try {
                        session.setRepeatingRequest(builder.build(), null, cameraHandler)
                        dispatchStatus(context.getString(R.string.ready_to_record))
                    } catch (_: Exception) {
                        dispatchError(context.getString(R.string.camera_start_failed))
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    dispatchError(context.getString(R.string.camera_start_failed))
                }
            },
            cameraHandler
        )
    }

    /**
     * Runs on the camera thread from startNextSegment. One session feeds both the preview and the
     * recorder surface.
     */
    private fun createRecordingSession(device: CameraDevice, recorder: MediaRecorder) {
        val texture = textureView.surfaceTexture
        if (texture == null) {
            abortSession(context.getString(R.string.camera_start_failed))
            return
        }
        texture.setDefaultBufferSize(currentVideoSize.width, currentVideoSize.height)
        val previewSurface = Surface(texture)
        currentPreviewSurface?.release()
        currentPreviewSurface = previewSurface
        val recorderSurface = recorder.surface
        val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
        builder.addTarget(previewSurface)
        builder.addTarget(recorderSurface)
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
        device.createCaptureSession(
            listOf(previewSurface, recorderSurface),
            object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    captureSession?.close()
                    captureSession = session
                    try {
                        session.setRepeatingRequest(builder.build(), null, cameraHandler)
                        // Frames must already flow to the recorder surface, so the repeating
                        // request starts before recorder.start.
                        recorder.start()
                        // The delay is segmentDurationSeconds × 1000, or 10 s with no request. For
                        // example, 15 gives 15,000 ms, and the Long multiply keeps large values
                        // from overflowing Int.
                        cameraHandler?.postDelayed(
                            rotateRunnable,
                            (activeRequest?.settings?.segmentDurationSeconds ?: 10) * 1000L
                        )
                        dispatchStatus(context.getString(R.string.pro_recording_active, currentSegmentIndex + 1))
                        dispatchUiState()
                    } catch (_: Exception) {
                        // On failure the recorder stays in mediaRecorder. Finalization then calls
                        // stop on it, which throws, so the empty file is deleted.
                        abortSession(context.getString(R.string.pro_segment_start_failed))
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    abortSession(context.getString(R.string.pro_segment_start_failed))
                }
            },
            cameraHandler
        )
    }

    /**
     * Reuses the profile chosen in openCamera, or selects one for camera "0" when no camera id is
     * set. It also updates currentVideoSize so the session surfaces match the encoder size.
     */
    private fun createMediaRecorder(targetFile: File): MediaRecorder {
        val profile = currentProfile ?: selectRecordingProfile(currentCameraId ?: "0").also { currentProfile = it }
        currentVideoSize = Size(profile.videoFrameWidth, profile.videoFrameHeight)
        // MediaRecorder needs this order: sources before the output format, then the format before
        // the file, sizes and encoders, and prepare last. Errors from any step reach the catch in
        // startNextSegment.
        return MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(targetFile.absolutePath)
            setVideoEncodingBitRate(profile.videoBitRate)
            setVideoFrameRate(profile.videoFrameRate)
            setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight)
            setVideoEncoder(profile.videoCodec)
            setAudioEncodingBitRate(profile.audioBitRate)
            setAudioSamplingRate(profile.audioSampleRate)
            setAudioEncoder(profile.audioCodec)
            setOrientationHint(computeOrientationHint())
            prepare()
        }
    }

    private fun computeOrientationHint(): Int {
        // With no camera id there are no characteristics to read, so the fallback depends only on
        // the facing flag.
        val cameraId = currentCameraId ?: return if (isFrontCamera) 270 else 90
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        // A missing sensor angle is treated as 90. The hint depends only on the sensor, so every
        // segment of one camera gets the same value.
        val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        // The recorder rotates front and back frames alike by the sensor angle: a front sensor at
        // 270 gives 270, as the fallback above does.
        return sensorOrientation
    }

    /**
     * Without permission or a camera handler this returns silently. The profile is chosen before
     * opening so the preview size is ready in onOpened.
     */
    private fun openCamera() {
        if (!hasCameraPermission()) {
            return
        }
        val handler = cameraHandler ?: return
        val cameraId = selectCameraId()
        if (cameraId == null) {
            dispatchError(context.getString(R.string.camera_start_failed))
            return
        }
        currentCameraId = cameraId
        val profile = selectRecordingProfile(cameraId)
        currentProfile = profile
        currentVideoSize = Size(profile.videoFrameWidth, profile.videoFrameHeight)
        try {
            cameraManager.openCamera(
                cameraId,
                object : CameraDevice.StateCallback() {
                    // This callback runs on the camera thread. Any earlier device is closed before
                    // the new one is stored and preview begins.
                    override fun onOpened(camera: CameraDevice) {
                        cameraDevice?.close()
                        cameraDevice = camera
                        createPreviewSession()
                    }

                    override fun onDisconnected(camera: CameraDevice) {
                        camera.close()
                        // After a disconnect, startRecording reports the camera as still starting
                        // until a reopen succeeds.
                        cameraDevice = null
                    }

                    override fun onError(camera: CameraDevice, error: Int) {
                        camera.close()
                        cameraDevice = null
                        dispatchError(context.getString(R.string.camera_start_failed))
                    }
                },
                handler
            )
        } catch (_: Exception) {
            // Exceptions thrown synchronously by openCamera, for example when access is denied,
            // are reported the same way as callback errors.
            dispatchError(context.getString(R.string.camera_start_failed))
        }
    }

    private fun reopenCamera() {
        closeCamera()
        openCamera()
    }

    /**
     * The recorder is released without stop, so an unsaved segment is lost. Callers that are
     * recording finalize first and queue this behind it. Each step is wrapped so a failure does
     * not skip the later ones.
     */
    private fun closeCamera() {
        cameraHandler?.removeCallbacks(rotateRunnable)
        try {
            captureSession?.close()
        } catch (_: Exception) {
        }
        captureSession = null
        try {
            mediaRecorder?.release()
        } catch (_: Exception) {
        }
        mediaRecorder = null
        try {
            cameraDevice?.close()
        } catch (_: Exception) {
        }
        cameraDevice = null
        currentPreviewSurface?.release()
        currentPreviewSurface = null
    }

    /**
     * Repeated calls are ignored. The handler is built only after start, because the looper exists
     * only then.
     */
    private fun startCameraThread() {
        if (cameraThread != null) {
            return
        }
        cameraThread = HandlerThread("video10k-pro-camera").also { thread ->
            thread.start()
            cameraHandler = Handler(thread.looper)
        }
    }

    private fun stopCameraThread() {
        // quitSafely still runs messages already due, such as a queued finalization. Nulling the
        // handler makes later posts from any thread into no-ops.
        cameraThread?.quitSafely()
        cameraThread = null
        cameraHandler = null
    }

    private fun selectCameraId(): String? {
        // Returns the first camera with the requested facing, or else the first camera of any
        // facing, or null if there is none. Example: front requested but only back camera "0"
        // exists, so "0" is returned.
        return cameraManager.cameraIdList.firstOrNull { cameraId ->
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
            if (isFrontCamera) {
                facing == CameraCharacteristics.LENS_FACING_FRONT
            } else {
                facing == CameraCharacteristics.LENS_FACING_BACK
            }
        } ?: cameraManager.cameraIdList.firstOrNull()
    }

    private fun selectRecordingProfile(cameraId: String): CamcorderProfile {
        // CamcorderProfile takes integer camera ids. A non-numeric id skips the per-camera search
        // and goes straight to the device-wide profiles.
        val numericId = cameraId.toIntOrNull()
        // Preferred qualities, in order of preference.
        val qualities = intArrayOf(
            CamcorderProfile.QUALITY_480P,
            CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_LOW
        )
        if (numericId != null) {
            // Example: camera "1" lacks 480P but has 720P, so the 720P profile is returned.
            for (quality in qualities) {
                if (CamcorderProfile.hasProfile(numericId, quality)) {
                    return CamcorderProfile.get(numericId, quality)
                }
            }
        }
        // The overloads without an id refer to the device's first back-facing camera.
        for (quality in qualities) {
            if (CamcorderProfile.hasProfile(quality)) {
                return CamcorderProfile.get(quality)
            }
        }
        return CamcorderProfile.get(CamcorderProfile.QUALITY_LOW)
    }

    private fun hasCameraPermission(): Boolean {
        // The audio permission is required too, because every recorder uses the microphone as its
        // audio source.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    private fun dispatchStatus(message: String) {
        mainHandler.post {
            listener.onStatusChanged(message)
        }
    }

    private fun dispatchError(message: String) {
        // Every reported error also marks the session fatal, so a later finalization aborts the
        // writer instead of finishing it.
        fatalErrorRaised.set(true)
        mainHandler.post {
            listener.onSessionError(message)
        }
    }

    private fun dispatchUiState(isBusyOverride: Boolean? = null) {
        // isRecording and isBusy are read when the main looper runs this, not when it is posted.
        // Busy shows if the override, isBusy or any pending segment says so.
        mainHandler.post {
            listener.onUiStateChanged(
                isRecording = isRecording,
                isBusy = (isBusyOverride ?: isBusy) || pendingPlainSegments.get() > 0
            )
        }
    }
}
