/*
 * The test starts MainActivity, then runs by hand every service the activity asked to start,
 * because Robolectric does not run them by itself. It then loops on the wall clock for a set time.
 * Each pass advances the main looper by the real time that has passed and prints the engine phase,
 * the screen texts and the notification title whenever that line changes. The companion helpers
 * are shared with the other tests: addDecoders registers pass-through codecs, and semanticsNodes
 * and screenTexts read Compose content from any activity.
 */
package com.pelmerex.tablet

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecInfo.CodecProfileLevel.HEVCProfileMain
import android.media.MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Stand-in for the tablet: Robolectric runs the app from MainActivity as a device would, with
 * pass-through decoders for video/avc and video/hevc in place of the tablet's own, and prints
 * each phase with the texts then on screen and the notification's title.
 * Run with `mvn -B test -Dtest=RunApp` (-Dseconds=20 by default), the Mac stand-in beside it.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        // Sends Log output to standard output so that it interleaves with the printed phases.
        ShadowLog.stream = System.out
        // 1 shl 20 gives buffers of 1,048,576 bytes, enough for large frames.
        addDecoders(1 shl 20)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = RuntimeEnvironment.getApplication()
        // Each call takes the next intent passed to startService, and the sequence ends at the
        // first null. Every service is built from its intent's class name, created, and given one
        // start command with flags 0 and startId 1.
        generateSequence { shadowOf(app).nextStartedService }.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(it.component!!.className) as Class<Service>, it).create().startCommand(0, 1)
        }
        // The run lasts the "seconds" property, 20 by default, so the end falls 20,000 ms ahead. A
        // non-numeric value throws.
        val end = System.currentTimeMillis() + (System.getProperty("seconds") ?: "20").toLong() * 1000
        var shown = ""
        var clock = System.currentTimeMillis()
        while (clock < end) {
            // The device's clock follows the real one.
            val now = System.currentTimeMillis()
            // Advancing the looper by exactly the real time elapsed makes posted delays and
            // timeouts fire close to when they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
            clock = now
            // The title stays null until the service posts its notification, and is then printed
            // as "null".
            val title = shadowOf(app.getSystemService(NotificationManager::class.java))
                .getNotification(StreamService.NOTIFICATION_ID)?.extras?.getCharSequence(Notification.EXTRA_TITLE)
            val state = "${SpanHub.lastPhase} | ${screenTexts(activity).joinToString(" | ")} | notification: $title"
            // Prints only on a change, so a steady phase gives one line.
            if (state != shown) println("RunApp: $state")
            shown = state
            // The short sleep keeps the loop from spinning while the engine's threads work.
            Thread.sleep(5)
        }
        SpanHub.engine.stop()
    }

    companion object {
        /** Decoders that hand each input buffer on as its output. */
        fun addDecoders(bufferSize: Int) {
            for (mime in listOf("video/avc", "video/hevc")) {
                // Input and output buffers are both bufferSize bytes. A frame larger than the
                // input buffer cannot be queued, which StreamEngineTest relies on with 64 KiB
                // buffers.
                ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(bufferSize, bufferSize) { input, output -> output.put(input) })
                // Both MIME types are advertised as hardware codecs up to 3840x2160 in flexible
                // YUV420. The same HEVC Main and Main10 profile list is attached to each of them.
                ShadowMediaCodecList.addCodec(
                    MediaCodecInfoBuilder.newBuilder().setName("pass.$mime").setIsHardwareAccelerated(true).setCapabilities(
                        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createVideoFormat(mime, 3840, 2160))
                            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                            .setProfileLevels(
                                listOf(HEVCProfileMain, HEVCProfileMain10).map { p -> CodecProfileLevel().also { it.profile = p } }.toTypedArray(),
                            ).build(),
                    ).build(),
                )
            }
        }

        /** The Compose semantics nodes of the activity's screens, in order. */
        fun semanticsNodes(activity: Activity): List<SemanticsNode> {
            // Nodes are gathered in pre-order, a parent before its children, and Compose roots in
            // view-tree order.
            val out = ArrayList<SemanticsNode>()
            fun walk(node: SemanticsNode) {
                out += node
                node.children.forEach(::walk)
            }
            fun views(view: View) {
                // Uses the unmerged tree so that each text node appears on its own, not folded
                // into its parent.
                if (view is RootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
                if (view is ViewGroup) for (i in 0 until view.childCount) views(view.getChildAt(i))
            }
            views(activity.window.decorView)
            return out
        }

        /**
         * A node may hold several Text entries, and all of them are kept. Nodes without Text add
         * nothing.
         */
        fun screenTexts(activity: Activity) =
            semanticsNodes(activity).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    }
}
