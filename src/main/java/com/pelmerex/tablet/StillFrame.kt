package com.pelmerex.tablet

/**
 * A still picture: its size, the length of its RGBA pixels and the LZ4 block that holds them.
 */
class StillFrame(
    val width: Int,
    val height: Int,
    val length: Int,
    val data: ByteArray,
)
