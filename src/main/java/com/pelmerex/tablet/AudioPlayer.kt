/*
 * Receives audio frames from a loopback TCP port on a dedicated thread, acknowledges each frame
 * with one byte, and passes valid PCM payloads to nativeAudio.write for playback. startChannel
 * starts the receive loop once. stop clears running, closes the shared socket under socketLock to
 * wake a blocked read, interrupts and briefly joins the thread, then stops native output. The loop
 * reconnects after every failure, sleeping 300 ms after a failed connect and 250 ms after a
 * session ends. submit writes PCM straight to nativeAudio without using the socket.
 */
package com.pelmerex.tablet

import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

class AudioPlayer {
    private val nativeAudio = NativeAAudio()
    /**
     * Makes startChannel run only once at a time, and is rechecked by channelLoop and readExact so
     * both exit soon after stop clears it.
     */
    private val running = AtomicBoolean(false)
    private val socketLock = Any()
    /**
     * Shared by the receive thread and stop, so every read and write of it happens inside
     * socketLock.
     */
    private var activeSocket: Socket? = null
    private var thread: Thread? = null

    fun startChannel() {
        if (!running.compareAndSet(false, true)) return
        thread = Thread(::channelLoop, "span-audio-rx").also { it.start() }
    }

    fun submit(sampleRate: Int, channels: Int, pcm: ByteArray, format: Int = 1) {
        if (pcm.isNotEmpty()) nativeAudio.write(pcm, 0, pcm.size, sampleRate, channels, format)
    }

    fun stop() {
        running.set(false)
        synchronized(socketLock) {
            try {
                // Closing the socket from this thread makes a blocked read on the receive thread
                // throw, so the session ends without waiting out the read timeout.
                activeSocket?.close()
            } catch (_: IOException) {
            }
            activeSocket = null
        }
        thread?.interrupt()
        try {
            // Waits at most 500 ms, so stop can return while the loop is still finishing.
            thread?.join(500)
        } catch (_: InterruptedException) {
        }
        thread = null
        nativeAudio.stop()
    }

    private fun channelLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        val header = ByteArray(6)
        // Grows to fit a larger frame and never shrinks; the 1,048,576-byte frame cap bounds its
        // size.
        var payload = ByteArray(64 * 1024)
        while (running.get()) {
            val socket = try {
                Socket().apply {
                    tcpNoDelay = true
                    receiveBufferSize = 32 * 1024
                    // A one-second read timeout lets readExact wake up and recheck running; the
                    // timeout itself is swallowed there.
                    soTimeout = 1_000
                    connect(InetSocketAddress("127.0.0.1", AUDIO_PORT), 1_000)
                }
            } catch (_: Exception) {
                // Any connect failure is retried after 300 ms, and an interrupt during the wait
                // ends the thread.
                try {
                    Thread.sleep(300)
                } catch (_: InterruptedException) {
                    return
                }
                continue
            }
            // Published so stop can close it from another thread.
            synchronized(socketLock) { activeSocket = socket }
            Log.i("SpanAudio", "connected dedicated audio tunnel on 127.0.0.1:$AUDIO_PORT")
            var lastStats = SystemClock.elapsedRealtime()
            try {
                val input = socket.getInputStream()
                val output = socket.getOutputStream()
                val ack = byteArrayOf(1)
                while (running.get()) {
                    // Header: 4-byte payload length, 1-byte kind, 1 reserved byte that must be zero.
                    if (!readExact(input, header, 6)) break
                    val length = FrameCodec.read32(header, 0)
                    val kind = header[4].toInt() and 0xff
                    // An oversized, negative or nonzero-reserved header ends this session and
                    // forces a reconnect rather than skipping the frame.
                    if (length < 0 || length > 1_048_576 || header[5].toInt() != 0) break
                    if (length > payload.size) payload = ByteArray(length)
                    if (length > 0 && !readExact(input, payload, length)) break
                    // Sent once the whole payload has arrived, for every frame kind, including
                    // audio frames that are then dropped.
                    output.write(ack)
                    // At least 8 bytes means the 6 header bytes are present plus some PCM.
                    if (kind == FrameCodec.AUDIO && length >= 8) {
                        // Audio payload: 4-byte sample rate, channel count, sample format, then PCM.
                        val sampleRate = FrameCodec.read32(payload, 0)
                        val channels = payload[4].toInt() and 0xff
                        val format = payload[5].toInt() and 0xff
                        val pcmLength = length - 6
                        // Example: stereo with format 1 gives 4-byte frames, so length 1030 gives
                        // pcmLength 1024, which passes the check below.
                        val bytesPerSample = if (format == 2) 4 else 2
                        // Frames failing these checks are dropped silently and the stream
                        // continues.
                        if (
                            sampleRate in 8_000..192_000 &&
                            channels in 1..2 &&
                            (format == 1 || format == 2) &&
                            pcmLength % (channels * bytesPerSample) == 0
                        ) {
                            nativeAudio.write(payload, 6, pcmLength, sampleRate, channels, format)
                        }
                    }
                    val now = SystemClock.elapsedRealtime()
                    // Stats are logged at most every 2 seconds, and only while frames keep
                    // arriving.
                    if (now - lastStats >= 2_000) {
                        Log.i("SpanAudio", nativeAudio.stats())
                        lastStats = now
                    }
                }
            } catch (_: IOException) {
            } finally {
                synchronized(socketLock) {
                    // stop may already have cleared or replaced the field, so it is only cleared
                    // when it still holds this socket.
                    if (activeSocket === socket) activeSocket = null
                }
                try {
                    socket.close()
                } catch (_: IOException) {
                }
                nativeAudio.stop()
            }
            if (!running.get()) break
            try {
                Thread.sleep(250)
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    private fun readExact(input: InputStream, dst: ByteArray, length: Int): Boolean {
        var offset = 0
        while (offset < length && running.get()) {
            try {
                val read = input.read(dst, offset, length - offset)
                if (read < 0) {
                    // End of stream at a frame boundary returns false; end of stream mid-frame
                    // throws, and channelLoop catches that as an IOException.
                    if (offset == 0) return false
                    throw EOFException("Audio EOF")
                }
                offset += read
            } catch (_: SocketTimeoutException) {
            }
        }
        // Returns false when running was cleared before all bytes arrived.
        return offset == length
    }

    companion object {
        const val AUDIO_PORT = 47832
    }
}
