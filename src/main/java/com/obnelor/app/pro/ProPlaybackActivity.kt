package com.obnelor.app.pro

import android.os.Bundle
import android.view.WindowManager
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import java.io.File

class ProPlaybackActivity : AppCompatActivity() {
    private lateinit var videoView: VideoView
    private var segments: List<File> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The segments are decrypted video, so they are kept out of screenshots like the list.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        title = intent.getStringExtra("display_name")
        // ProFilesActivity names the segments in play order, so name order is play order.
        segments = File(intent.getStringExtra("preview_dir").orEmpty())
            .listFiles { file -> file.name.startsWith("segment_") && file.name.endsWith(".mp4") }
            .orEmpty()
            .sortedBy { it.name }
        videoView = VideoView(this)
        setContentView(videoView)
        playSegment(0)
    }

    private fun playSegment(index: Int) {
        val segment = segments.getOrNull(index) ?: return
        videoView.setOnCompletionListener { playSegment(index + 1) }
        videoView.setVideoPath(segment.absolutePath)
        videoView.start()
    }
}
