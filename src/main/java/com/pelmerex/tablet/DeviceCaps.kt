/*
 * Describes a device's screen size, rotation, density, refresh rates, decoders, colour and HDR
 * support, SDK level and maker.
 */
package com.pelmerex.tablet

data class DeviceCaps(
    val screenWidth: Int,
    val screenHeight: Int,
    val rotation: Int,
    val densityDpi: Int,
    val pixelsPerInch: Int,
    val refreshHz: List<Double>,
    val decoders: List<DecoderCap>,
    val wideColor: Boolean,
    val hdr10: Boolean,
    val sdk: Int,
    val manufacturer: String,
    val model: String,
) {
    companion object {
        /**
         * A fixed value: 1920x1080, rotation 0, 160 dpi, one 60 Hz rate, no decoders, sdk 0 and
         * blank strings.
         */
        val unknown = DeviceCaps(
            screenWidth = 1920,
            screenHeight = 1080,
            rotation = 0,
            densityDpi = 160,
            pixelsPerInch = 160,
            refreshHz = listOf(60.0),
            decoders = emptyList(),
            wideColor = false,
            hdr10 = false,
            sdk = 0,
            manufacturer = "",
            model = "",
        )
    }
}
