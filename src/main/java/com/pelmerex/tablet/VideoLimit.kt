package com.pelmerex.tablet

/**
 * A decoder's largest size in one orientation and the frame rate it reaches there.
 */
data class VideoLimit(
    val width: Int,
    val height: Int,
    val fps: Int,
)
