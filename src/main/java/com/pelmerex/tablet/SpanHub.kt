package com.pelmerex.tablet

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

/**
 * Holds the app's single StreamEngine and the latest state it reported, so screens that
 * come up later can read it back.
 */
object SpanHub {
    /** Receives engine events on the main thread. */
    @Volatile
    var listener: StreamEngine.Listener? = null

    /** Receives phase changes on the main thread. */
    @Volatile
    var phaseObserver: ((StreamEngine.Phase) -> Unit)? = null

    @Volatile
    var lastPhase: StreamEngine.Phase = StreamEngine.Phase.Waiting

    /** Plain-language explanation paired with [lastPhase]. */
    @Volatile
    var lastDetail: String = "Waiting for your Mac. Plug in the cable, then click Extend display in Mac-droid on the Mac."

    /** Last codec reported by the engine. */
    @Volatile
    var lastCodec: Int = FrameCodec.CODEC_HEVC_P3

    /** Current video dimensions in pixels; 0 = unknown. */
    @Volatile
    var lastWidth: Int = 0
    @Volatile
    var lastHeight: Int = 0

    /** Last still frame reported by the engine, or null. */
    @Volatile
    var lastStill: Bitmap? = null

    /** Last brightness pushed by the Mac, or null. */
    @Volatile
    var lastSyncBrightness: Float? = null

    /** Last volume and mute state pushed by the Mac. */
    @Volatile
    var lastSyncVolume: Float? = null
    @Volatile
    var lastSyncMuted: Boolean = false

    /** Last stream frame rate (fps); 0 = none yet. */
    @Volatile
    var lastStreamRate: Int = 0

    /** Last gamut reported by the engine; 0 until one arrives. */
    @Volatile
    var lastGamut: Int = 0

    /**
     * Device capabilities. The engine reads this at call time, so it can be updated in place.
     */
    @Volatile
    var caps: DeviceCaps = DeviceCaps.unknown

    /**
     * Name of this tablet. The engine reads this at call time, so it can be updated in place.
     */
    @Volatile
    var deviceName: String = "Tablet"

    val engine: StreamEngine by lazy {
        // The lambdas read caps and deviceName on each call, which is why those fields can be
        // replaced after the engine exists.
        StreamEngine(descriptor = { caps }, deviceName = { deviceName }, listener = Forwarding())
    }

    /** Creates the engine if needed and starts it. */
    fun ensure() { engine.start() }

    private fun onMain(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

    /** Records each engine event here, then forwards it to [listener] on the main thread. */
    private class Forwarding : StreamEngine.Listener {
        override fun onPhase(phase: StreamEngine.Phase, detail: String) {
            // State is stored on the calling thread before posting, so a screen reading it right
            // away sees the new value before the main-thread callback runs.
            lastPhase = phase
            // A blank detail keeps the previous explanation, but the listener is still passed the
            // blank text.
            if (detail.isNotBlank()) lastDetail = detail
            onMain {
                // The listener is read when the posted block runs, so one set after the event was
                // posted still receives it; a null listener drops it.
                listener?.onPhase(phase, detail)
                phaseObserver?.invoke(phase)
            }
        }
        override fun onCodec(codec: Int) { lastCodec = codec; onMain { listener?.onCodec(codec) } }
        /**
         * Width and height are written separately, so another thread can briefly see the new width
         * with the old height.
         */
        override fun onVideoSize(width: Int, height: Int) { lastWidth = width; lastHeight = height
            onMain { listener?.onVideoSize(width, height) } }
        override fun onStillFrame(bitmap: Bitmap?) {
            lastStill = bitmap; onMain { listener?.onStillFrame(bitmap) } }
        override fun onDeviceSync(brightness: Float?, volume: Float?, muted: Boolean) {
            lastSyncBrightness = brightness; lastSyncVolume = volume; lastSyncMuted = muted
            onMain { listener?.onDeviceSync(brightness, volume, muted) } }
        override fun onStreamRate(fps: Int) { lastStreamRate = fps; onMain { listener?.onStreamRate(fps) } }
        override fun onGamut(gamut: Int) { lastGamut = gamut; onMain { listener?.onGamut(gamut) } }
    }
}
