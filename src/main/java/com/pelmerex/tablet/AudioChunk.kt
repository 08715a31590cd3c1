/*
 * Holds one block of PCM bytes with its sample rate and channel count.
 */
package com.pelmerex.tablet

class AudioChunk(
    val sampleRate: Int,
    val channels: Int,
    val pcm: ByteArray,
)
