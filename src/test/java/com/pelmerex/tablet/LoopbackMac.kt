/*
 * The test side of the tunnel, with byte builders shared by the tests. LoopbackMac binds a
 * loopback server, accept() takes the tablet's next connection, send() writes a framed payload and
 * next() skips ahead to a frame type. until() pumps Robolectric's main looper while polling, and
 * le(), hostHello() and field() build little-endian wire bytes.
 */
package com.pelmerex.tablet

import android.os.Looper
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The Mac's side of the tunnel for the tests: listens on [port] and reads the tablet's frames. */
class LoopbackMac(port: Int = FrameCodec.PORT) : AutoCloseable {
    private val server = ServerSocket().apply {
        // Lets each test bind the port again right after the previous test closed it. The timeout
        // makes a missing connection fail the test instead of hanging it.
        reuseAddress = true
        soTimeout = 5_000
        bind(InetSocketAddress("127.0.0.1", port))
    }
    lateinit var socket: Socket
    private lateinit var input: DataInputStream

    /** Takes the tablet's next connection. */
    fun accept(): LoopbackMac {
        socket = server.accept().apply { soTimeout = 5_000 }
        input = DataInputStream(socket.getInputStream())
        return this
    }

    fun send(type: Int, payload: ByteArray = ByteArray(0)) = socket.getOutputStream().write(FrameCodec.frame(type, payload))

    /** The payload of the next frame of [type]; frames of other types are passed over. */
    fun next(type: Int): ByteArray {
        while (true) {
            // Header: payload length as u32 at offset 0, type at offset 4.
            val head = ByteArray(6).also { input.readFully(it) }
            val payload = ByteArray(FrameCodec.read32(head, 0)).also { input.readFully(it) }
            if (head[4].toInt() == type) return payload
        }
    }

    override fun close() {
        // The socket is set only if accept() ever ran.
        if (::socket.isInitialized) socket.close()
        server.close()
    }
}

/** Runs the main looper until [done] holds, for at most 5 s. */
fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!done() && System.currentTimeMillis() < end) {
        // Runs work posted to the main looper, such as listener callbacks, then polls again.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // Fails the test if [done] still does not hold after 5 s.
    assertTrue(done())
}

/** Little-endian bytes of [value]. */
fun le(value: Long, size: Int) = ByteArray(size) { (value ushr (8 * it)).toByte() }

/** A host hello of protocol version 2 at 1920x1080 and 60 fps, followed by [fields]. */
fun hostHello(codec: Int, vararg fields: ByteArray, version: Int = 2) =
    le(version.toLong(), 2) + le(1920, 2) + le(1080, 2) + byteArrayOf(60, codec.toByte()) +
        fields.fold(ByteArray(0)) { all, f -> all + f }

/** An extension field: tag u8, length u16, value. */
fun field(tag: Int, value: ByteArray) = byteArrayOf(tag.toByte()) + le(value.size.toLong(), 2) + value
