package com.pelmerex.tablet

import android.util.Log

/**
 * JNI bridge to the native AAudio PCM player (span_aaudio).
 */
class NativeAAudio {

    companion object {
        /**
         * Whether the native library loaded successfully.
         *
         * Load failures are logged rather than thrown.
         */
        val loaded: Boolean = try {
            // Runs once, on first use of the companion. Catching Throwable also covers the link
            // error raised when the library is missing, so the app keeps running without it.
            System.loadLibrary("span_aaudio")
            true
        } catch (t: Throwable) {
            Log.e("SpanAAudio", "Failed to load libspan_aaudio: ${t.message}")
            false
        }
    }

    /** Opaque native handle; 0 means creation failed. */
    private var handle: Long = 0

    init {
        // If the library did not load, the handle stays 0 and every method below falls back to
        // doing nothing or returning its default.
        if (loaded) handle = nativeCreate()
    }

    /** True if the native AAudio stream opened. */
    fun isAvailable(): Boolean = handle != 0L

    /**
     * Write PCM to the open stream. Does nothing without a handle or for an empty length.
     *
     * @param channels  Interleaved channel count.
     * @param sampleRate Hz.
     */
    fun write(pcm: ByteArray, offset: Int, length: Int, sampleRate: Int, channels: Int, format: Int = 1) {
        if (handle == 0L || length <= 0) return
        nativeWrite(handle, pcm, offset, length, sampleRate, channels, format)
    }

    /** Stop the stream. */
    fun stop() {
        if (handle != 0L) nativeStop(handle)
    }

    /** XRun count reported by the native side. */
    fun xRunCount(): Int = if (handle != 0L) nativeGetXRunCount(handle) else 0

    /** Diagnostics string from the native side. */
    fun stats(): String = if (handle != 0L) nativeStats(handle) else "unavailable"

    /** Destroy the native object. The instance must not be used after this. */
    fun destroy() {
        // The handle is cleared before the native call, so later calls on this instance see 0 and
        // do nothing, and a second destroy call skips nativeDestroy.
        val h = handle
        handle = 0
        if (h != 0L) nativeDestroy(h)
    }

    // ── JNI entry points ─────────────────────────────────────────────────────

    @Suppress("FunctionName")
    private external fun nativeCreate(): Long

    @Suppress("FunctionName")
    private external fun nativeDestroy(handle: Long)

    @Suppress("FunctionName")
    private external fun nativeWrite(
        handle: Long,
        pcmBytes: ByteArray,
        offset: Int,
        length: Int,
        sampleRate: Int,
        channels: Int,
        format: Int,
    )

    @Suppress("FunctionName")
    private external fun nativeStop(handle: Long)

    @Suppress("FunctionName")
    private external fun nativeGetXRunCount(handle: Long): Int

    @Suppress("FunctionName")
    private external fun nativeStats(handle: Long): String
}
