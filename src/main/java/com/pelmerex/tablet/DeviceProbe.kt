package com.pelmerex.tablet

import android.app.Activity
import android.graphics.Point
import android.graphics.Rect
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Surface
import kotlin.math.roundToInt

/**
 * Reads what this device offers for a stream: usable display size, density,
 * refresh rates, colour capabilities and the limits of its video decoders.
 */
object DeviceProbe {

    /**
     * Decoder cards, cached on the usable display size (long x short edge) so
     * the codec list is only read again when that size changes.
     */
    private var decoderKey = ""
    private var decoderCache: List<DecoderCap> = emptyList()

    /**
     * The display cutout's safe insets, in pixels. Empty when no cutout is
     * reported (always so below API 28). An inset no larger than 1/50 of its
     * axis is dropped.
     */
    fun usableInsets(activity: Activity): Rect {
        // The real size in the current orientation: width is the horizontal edge, used for left and
        // right insets; height is the vertical edge.
        val (width, height) = displaySize(activity)
        val insets = (if (Build.VERSION.SDK_INT >= 29) {
            display(activity)?.cutout
        } else if (Build.VERSION.SDK_INT >= 28) {
            activity.window.decorView.rootWindowInsets?.displayCutout
        } else {
            null
        }) ?: return Rect()
        return Rect(
            keepInset(insets.safeInsetLeft, width),
            keepInset(insets.safeInsetTop, height),
            keepInset(insets.safeInsetRight, width),
            keepInset(insets.safeInsetBottom, height),
        )
    }

    private fun display(activity: Activity): Display? =
        if (Build.VERSION.SDK_INT >= 30) activity.display
        else @Suppress("DEPRECATION") activity.windowManager.defaultDisplay

    private fun displaySize(activity: Activity): Pair<Int, Int> {
        val p = Point()
        @Suppress("DEPRECATION")
        display(activity)?.getRealSize(p)
        // Falls back to 1920 x 1080 when no display is available or it reports no size.
        return if (p.x > 0 && p.y > 0) p.x to p.y else 1920 to 1080
    }

    fun collect(activity: Activity): DeviceCaps {
        val sim = Sim.atStart
        val display = display(activity)
        val (dispW, dispH) = displaySize(activity)
        val usable = usableInsets(activity)
        // Usable size without the cutout insets, rounded down to even.
        val w = ((dispW - usable.left - usable.right).coerceAtLeast(2)) and 1.inv()
        val h = ((dispH - usable.top - usable.bottom).coerceAtLeast(2)) and 1.inv()

        val metrics = DisplayMetrics()
        display?.getRealMetrics(metrics)
        // Fall back to the resources' density when the display reports none.
        val dpi = if (metrics.densityDpi > 0) metrics.densityDpi
        else activity.resources.displayMetrics.densityDpi
        // With no display, the metrics stay unfilled, this average is 0, and ppi falls back to
        // dpi.
        val physicalDpi = (metrics.xdpi + metrics.ydpi) / 2f
        // Measured physical density when it looks believable; densityDpi
        // otherwise. The "ppi" sim value overrides both.
        val ppi = sim.int("ppi")
            ?: (if (physicalDpi in 60f..900f) physicalDpi.roundToInt() else dpi)

        // Refresh rates of the modes at the current resolution, rounded to
        // 0.01 Hz, 24 Hz and up, highest first; the display's current rate
        // when none qualify.
        var rates = listOf(60.0)
        if (display != null) {
            val mode = display.mode
            val modes = display.supportedModes
                .filter { it.physicalWidth == mode.physicalWidth && it.physicalHeight == mode.physicalHeight }
                .map { ((it.refreshRate * 100f).roundToInt()) / 100.0 }
                .filter { it >= 24.0 }
            // Rounding can merge near-equal modes, for example 119.999 and 120.0 into one 120.0.
            rates = modes.distinct().sortedDescending().ifEmpty { listOf(((display.refreshRate * 100f).roundToInt()) / 100.0) }
        }
        // The "hz" sim value caps the rates, to act as a lower-rate device.
        sim.int("hz")?.let { cap -> rates = rates.filter { it <= cap + 0.5 }.ifEmpty { listOf(cap.toDouble()) } }
        // The "claim" sim value adds a rate to the list, for testing.
        sim.int("claim")?.let { c -> rates = (rates + c.toDouble()).distinct().sortedDescending() }

        val config = activity.resources.configuration
        var hdr = if (display != null) {
            // From API 34, HDR types are read per mode, for the current mode only.
            val types = if (Build.VERSION.SDK_INT >= 34) display.mode.supportedHdrTypes
            else @Suppress("DEPRECATION") display.hdrCapabilities?.supportedHdrTypes
            types?.contains(Display.HdrCapabilities.HDR_TYPE_HDR10) == true
        } else false
        var wide = config.isScreenWideColorGamut

        // nowide: pretend the panel has neither a wide colour gamut nor HDR10.
        if (sim.has("nowide")) { wide = false; hdr = false }

        // Decoder cards are read again only when the usable size changes.
        val dkey = "${maxOf(w, h)}x${minOf(w, h)}"
        // The key starts empty, so the first call always reads the codec list. The key is long x
        // short edge, so rotating never causes a re-read. An empty list from a failed read is
        // cached like any other.
        if (dkey != decoderKey) {
            decoderCache = decoders(maxOf(w, h), minOf(w, h))
            decoderKey = dkey
        }
        // nohevc keeps only AVC (codec 1); nohevc10 drops HEVC Main10 (codec 2).
        val filtered = decoderCache.filter { d ->
            !(
                (sim.has("nohevc") && d.codec != FrameCodec.CODEC_H264)
                    || (sim.has("nohevc10") && d.codec == FrameCodec.CODEC_HEVC_P3)
                )
        }.map { d ->
            if (sim.has("halfsize")) {
                // halfsize: the limits a decoder half this size would report.
                fun half(v: VideoLimit) = v.copy(width = (v.width / 2) and 1.inv(), height = (v.height / 2) and 1.inv())
                d.copy(landscape = half(d.landscape), portrait = half(d.portrait))
            } else d
        }
        return DeviceCaps(
            screenWidth = w,
            screenHeight = h,
            rotation = (display?.rotation ?: Surface.ROTATION_0).coerceIn(0, 3),
            densityDpi = dpi,
            pixelsPerInch = ppi,
            refreshHz = rates,
            decoders = filtered,
            wideColor = wide,
            hdr10 = hdr,
            sdk = Build.VERSION.SDK_INT,
            manufacturer = Build.MANUFACTURER ?: "",
            model = Build.MODEL ?: "",
        )
    }

    /**
     * Picks a decoder for HEVC Main10, HEVC Main and AVC, preferring hardware,
     * and reads its size and rate limits for both orientations of the panel.
     * Codecs that cannot be read or decode nothing get no card.
     */
    private fun decoders(longEdge: Int, shortEdge: Int): List<DecoderCap> {
        val list = try {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { !it.isEncoder }
        } catch (_: Exception) {
            // If the codec list cannot be read, there are no decoder cards at all.
            return emptyList()
        }
        val out = ArrayList<DecoderCap>()
        // Codec ids: 2 = HEVC Main10, 4 = HEVC Main, 1 = AVC; profile -1 accepts any.
        listOf(
            Triple(FrameCodec.CODEC_HEVC_P3, "video/hevc", MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10),
            Triple(FrameCodec.CODEC_HEVC_8BIT, "video/hevc", MediaCodecInfo.CodecProfileLevel.HEVCProfileMain),
            Triple(FrameCodec.CODEC_H264, "video/avc", -1),
        ).forEach { (codec, mime, profile) ->
            // Per entry: a failure only loses that codec's card.
            try {
                val candidates = list.mapNotNull { info ->
                    val types = info.supportedTypes
                    if (types.none { it.equals(mime, true) }) return@mapNotNull null
                    // An entry with profile -1 skips the profile check and accepts any AVC
                    // decoder.
                    if (profile >= 0 &&
                        info.getCapabilitiesForType(mime).profileLevels.none { it.profile == profile }
                    ) return@mapNotNull null
                    info
                }
                // Prefer a hardware decoder over a software one.
                val info = candidates.firstOrNull { isHardware(it) } ?: candidates.firstOrNull()
                    ?: return@forEach
                val hw = isHardware(info)
                val vc = info.getCapabilitiesForType(mime).videoCapabilities ?: return@forEach
                // Low latency counts if any matching decoder offers it, not only the chosen one.
                val low = candidates.any {
                    it.name.contains("low_latency", true) ||
                        (Build.VERSION.SDK_INT >= 30 &&
                            it.getCapabilitiesForType(mime).isFeatureSupported(
                                MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency
                            ))
                }
                val card = DecoderCap(
                    codec = codec,
                    hardware = hw,
                    lowLatency = low,
                    landscape = limit(vc, longEdge, shortEdge, hw),
                    portrait = limit(vc, shortEdge, longEdge, hw),
                )
                Log.i("SpanCaps", "${info.name}: $card")
                // Only keep a card that decodes in at least one orientation.
                if (card.landscape.fps > 0 || card.portrait.fps > 0) out.add(card)
            } catch (e: Exception) {
                Log.w("SpanCaps", "could not read $mime decoder: ${e.message}")
            }
        }
        return out
    }

    /**
     * Below API 29, decoders are judged by name: only these two software prefixes count as
     * software.
     */
    private fun isHardware(info: MediaCodecInfo): Boolean =
        if (Build.VERSION.SDK_INT >= 29) info.isHardwareAccelerated
        else !info.name.startsWith("OMX.google.") && !info.name.startsWith("c2.android.")

    /**
     * The largest scaled-down size (full size down to a quarter) that the
     * decoder supports at 24 fps or more; the smallest step is taken at
     * whatever rate it manages. Software decoders are capped at their
     * achievable rate (30 fps when they report none).
     */
    private fun limit(
        vc: MediaCodecInfo.VideoCapabilities,
        width: Int,
        height: Int,
        hardware: Boolean,
    ): VideoLimit {
        val scales = doubleArrayOf(1.0, 0.75, 2.0 / 3, 0.5, 1.0 / 3, 0.25)
        for (i in scales.indices) {
            // Scaled sizes are truncated, then rounded down to even. For example, 1920 x 1080 at
            // 0.75 gives 1440 x 810.
            val w = (width * scales[i]).toInt() and 1.inv()
            val h = (height * scales[i]).toInt() and 1.inv()
            // Sizes only shrink from here, so once one edge is under 2 no later scale can fit.
            if (w < 2 || h < 2) break
            // Support is checked at the aligned size, but the unaligned even size is what gets
            // reported.
            val aw = alignUp(w, vc.widthAlignment)
            val ah = alignUp(h, vc.heightAlignment)
            val fps = try {
                // An unsupported size, or a capability call that throws, skips only this scale;
                // the loop goes on to the next smaller one.
                if (!vc.isSizeSupported(aw, ah)) continue
                val supported = vc.getSupportedFrameRatesFor(aw, ah).upper
                if (hardware) supported
                else minOf(supported, vc.getAchievableFrameRatesFor(aw, ah)?.upper ?: 30.0)
            } catch (_: Exception) {
                continue
            }
            // The last scale is kept at whatever rate it reaches, so a decoder that fits only at a
            // quarter size still gets a card. The rate is clamped to 1..1000, so a reported 0.5
            // fps becomes 1.
            if (fps >= 24.0 || i >= scales.lastIndex) return VideoLimit(w, h, fps.toInt().coerceIn(1, 1000))
        }
        return VideoLimit(0, 0, 0)
    }

    /** Rounds [value] up to a multiple of [alignment] (at least 1). */
    private fun alignUp(value: Int, alignment: Int): Int {
        val a = alignment.coerceAtLeast(1)
        // For example, 1080 with alignment 16 gives 1088. An alignment of 0 or less counts as 1.
        return (value + a - 1) / a * a
    }

    /** Drops an inset no larger than 1/50 of its axis. */
    private fun keepInset(i: Int, screen: Int): Int =
        if (i * 50 <= screen) 0 else i
}
