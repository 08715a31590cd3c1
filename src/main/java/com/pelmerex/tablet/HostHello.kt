package com.pelmerex.tablet

/**
 * The Mac's hello: the display size it streams, its preferred rate and codec, the rate it caps
 * the stream at (0 = none) and the gamut of the picture.
 */
class HostHello(
    val width: Int,
    val height: Int,
    val preferredFps: Int,
    val codec: Int,
    val streamedRateCap: Int,
    val gamut: Int,
)
