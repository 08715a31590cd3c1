/*
 * Shows the host's stream full screen, turns the user's touches into frames for the host, and
 * applies the host's requests to this window. onCreate restores the last phase, detail and still
 * from SpanHub, registers itself as SpanHub's listener and starts the foreground StreamService.
 * The engine then calls the Listener methods here, which update Compose state, the surface's
 * buffer size, brightness, volume, refresh rate and color mode. The SurfaceHolder callbacks hand
 * the surface to SpanHub.engine, which draws decoded video on it, while Compose layers the still
 * bitmap and the status chrome above it.
 */
package com.pelmerex.tablet

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.roundToInt

/**
 * The screen: the Mac's picture on a full-screen surface, the status chrome over it until the
 * picture plays, touches sent back to the Mac, and what the Mac asks of the window applied.
 */
class MainActivity : ComponentActivity(), StreamEngine.Listener, SurfaceHolder.Callback {
    /**
     * Its phase decides whether the status chrome covers the picture.
     */
    private val model = ChromeModel()
    /**
     * Compose state, so assigning a bitmap or null redraws the still above the video.
     */
    private var still by mutableStateOf<Bitmap?>(null)
    private var surfaceView: SurfaceView? = null
    /**
     * Starts from the last known stream size, so a new activity instance can size the surface and
     * scale touches before the next hello. Zero means unknown, and touches are dropped until a
     * size arrives.
     */
    private var videoWidth = SpanHub.lastWidth
    private var videoHeight = SpanHub.lastHeight
    /**
     * Set once the touch hint has shown, so each activity instance shows it at most once.
     */
    private var hinted = false
    /**
     * Position of a multi-finger gesture at its previous event, used to turn moves into scroll
     * deltas.
     */
    private var scrollX = 0f
    private var scrollY = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both are stored before ensure(). The name falls back to the device model when the global
        // device name is unset.
        SpanHub.caps = DeviceProbe.collect(this)
        SpanHub.deviceName = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL
        model.phase = SpanHub.lastPhase
        model.detail = SpanHub.lastDetail
        still = SpanHub.lastStill
        SpanHub.listener = this
        SpanHub.ensure()
        startForegroundService(Intent(this, StreamService::class.java))
        // From API 33 the notification permission is granted at run time. The dialog explains why
        // before asking, and declining only skips the request.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            AlertDialog.Builder(this)
                .setTitle(R.string.notifications_why_title)
                .setMessage(R.string.notifications_why_text)
                .setPositiveButton(R.string.notifications_why_ok) { _, _ ->
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
                }
                .setNegativeButton(R.string.notifications_why_no, null)
                .show()
        }
        setContent {
            Box(Modifier.fillMaxSize()) {
                AndroidView(factory = { context ->
                    SurfaceView(context).also {
                        surfaceView = it
                        it.holder.addCallback(this@MainActivity)
                        // A size known before the surface exists is applied at once. Later sizes
                        // come through onVideoSize.
                        if (videoWidth > 0) it.holder.setFixedSize(videoWidth, videoHeight)
                        it.setOnTouchListener { view, event -> onTouch(view, event) }
                    }
                }, modifier = Modifier.fillMaxSize())
                // The still is drawn above the video surface, so while one is set it hides the
                // decoded picture.
                still?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize()) }
                if (model.phase != StreamEngine.Phase.Playing) {
                    ViewerChrome(model.phase, model.detail, onRetry = { SpanHub.ensure() })
                }
            }
        }
    }

    override fun onDestroy() {
        // Clears the listener only if it is still this instance, so a newer instance that has
        // registered since stays hooked up.
        if (SpanHub.listener === this) SpanHub.listener = null
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A rotation changes the screen size, so capabilities are collected again and resent to
        // the host.
        SpanHub.caps = DeviceProbe.collect(this)
        SpanHub.engine.sendDeviceUpdate()
    }

    /** One finger touches at its place on the Mac's display; two fingers moving scroll it. */
    private fun onTouch(view: View, event: MotionEvent): Boolean {
        // Until both sizes are known there is nothing to scale by, and the touch is consumed but
        // not sent.
        if (videoWidth <= 0 || view.width <= 0 || view.height <= 0) return true
        // Maps view pixels to stream pixels. For example, with a 2560-pixel-wide stream in a
        // 1280-pixel-wide view, sx is 2 and a touch at x = 100 is sent as 200.
        val sx = videoWidth.toFloat() / view.width
        val sy = videoHeight.toFloat() / view.height
        if (event.pointerCount == 1) {
            SpanHub.engine.send(FrameCodec.touch(event.actionMasked, (event.x * sx).toInt(), (event.y * sy).toInt()))
        } else {
            // Only moves send a delta. Every multi-finger event records its position, so the first
            // move is measured from where the second finger landed.
            if (event.actionMasked == MotionEvent.ACTION_MOVE) {
                SpanHub.engine.send(FrameCodec.scroll(((event.x - scrollX) * sx).toInt(), ((event.y - scrollY) * sy).toInt()))
            }
            scrollX = event.x
            scrollY = event.y
        }
        return true
    }

    /**
     * The engine rebuilds its decoder for each new surface, and with null it decodes without
     * drawing.
     */
    override fun surfaceCreated(holder: SurfaceHolder) { SpanHub.engine.surface = holder.surface }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) { SpanHub.engine.surface = null }

    override fun onPhase(phase: StreamEngine.Phase, detail: String) {
        model.phase = phase
        model.detail = SpanHub.lastDetail
        // The hint shows on the first Playing report only.
        if (phase == StreamEngine.Phase.Playing && !hinted) {
            hinted = true
            Toast.makeText(this, R.string.touch_hint, Toast.LENGTH_LONG).show()
        }
    }

    override fun onVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        // Sizes the surface's buffer to the stream, so the view scales the picture and touches map
        // back through sx and sy.
        surfaceView?.holder?.setFixedSize(width, height)
    }

    override fun onStillFrame(bitmap: Bitmap?) { still = bitmap }

    override fun onDeviceSync(brightness: Float?, volume: Float?, muted: Boolean) {
        // Brightness is set for this window only.
        brightness?.let { window.attributes = window.attributes.apply { screenBrightness = it } }
        val audio = getSystemService(AudioManager::class.java)!!
        volume?.let {
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // A fraction of the music stream's maximum. For example, 0.5 with a maximum of 15
            // rounds 7.5 up to 8.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, (it * max).roundToInt(), 0)
        }
        // Mute state is applied on every sync, even when neither level was sent.
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, if (muted) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, 0)
    }

    override fun onStreamRate(fps: Int) {
        // Zero means the host sets no cap, so the window keeps its refresh rate.
        if (fps > 0) window.attributes = window.attributes.apply { preferredRefreshRate = fps.toFloat() }
    }

    override fun onCodec(codec: Int) = pickColorMode()
    override fun onGamut(gamut: Int) = pickColorMode()

    /**
     * Both callbacks recompute from SpanHub's last codec and gamut. An HDR10 codec wins over a
     * Display P3 gamut, and anything else gets the default mode.
     */
    private fun pickColorMode() {
        window.colorMode = when {
            SpanHub.lastCodec == FrameCodec.CODEC_HEVC_HDR10 -> ActivityInfo.COLOR_MODE_HDR
            SpanHub.lastGamut == FrameCodec.GAMUT_DISPLAY_P3 -> ActivityInfo.COLOR_MODE_WIDE_COLOR_GAMUT
            else -> ActivityInfo.COLOR_MODE_DEFAULT
        }
    }
}
