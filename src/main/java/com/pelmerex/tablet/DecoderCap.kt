/*
 * Records one codec's hardware and low-latency support plus per-orientation video limits.
 */
package com.pelmerex.tablet

data class DecoderCap(
    val codec: Int,
    val hardware: Boolean,
    val lowLatency: Boolean,
    val landscape: VideoLimit,
    val portrait: VideoLimit,
)
