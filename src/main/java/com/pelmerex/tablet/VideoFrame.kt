package com.pelmerex.tablet

/**
 * One encoded video frame with its presentation time in microseconds.
 */
class VideoFrame(
    val ptsMicros: Long,
    val keyframe: Boolean,
    val data: ByteArray,
)
