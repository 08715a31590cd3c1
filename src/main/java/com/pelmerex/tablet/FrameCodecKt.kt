/*
 * Small helpers for hex encoding and for normalising a size to even landscape dimensions.
 */
package com.pelmerex.tablet

import kotlin.math.max
import kotlin.math.min

fun hexToBytes(hex: String): ByteArray {
    val trimmed = hex.trim()
    // An odd trailing character is dropped; a non-hex pair throws NumberFormatException.
    return ByteArray(trimmed.length / 2) { i ->
        trimmed.substring(2 * i, 2 * i + 2).toInt(16).toByte()
    }
}

fun bytesToHex(bytes: ByteArray): String =
    bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

fun evenLandscape(width: Int, height: Int): Pair<Int, Int> {
    var longEdge = max(width, height)
    var shortEdge = min(width, height)
    if (longEdge % 2 != 0) longEdge -= 1
    if (shortEdge % 2 != 0) shortEdge -= 1
    // Each edge is rounded down to even, e.g. 1081×1921 becomes 1920×1080; an edge under 2 yields
    // 1920×1080.
    return if (longEdge < 2 || shortEdge < 2) 1920 to 1080 else longEdge to shortEdge
}
