/*
 * Robolectric tests that drive MainActivity end to end with a LoopbackMac taking the engine's
 * connection. Each test launches a fresh activity. The Mac side sends frames, and the test checks
 * what reaches the screen or what the engine sends back. After each test the engine is stopped and
 * any connected peer is closed.
 */
package com.pelmerex.tablet

import android.os.Looper
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Null until a test calls connect, so stop only closes a peer that exists.
     */
    private var mac: LoopbackMac? = null

    @Before
    fun launch() {
        // setup takes the activity through create, start, resume and visible, which also starts
        // the engine.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    @After
    fun stop() {
        // The engine is reached through SpanHub rather than through the activity, so it is stopped
        // here explicitly after every test.
        SpanHub.engine.stop()
        mac?.close()
    }

    /**
     * Keeps the accepted peer so that stop can close it.
     */
    private fun connect() = LoopbackMac().accept().also { mac = it }

    @Test
    fun showsTheWaitingScreenAndStartsTheEngine() {
        val texts = RunApp.screenTexts(activity)
        // Each waiting-screen string must appear among the Compose texts, in any order.
        for (id in listOf(R.string.app_name, R.string.status_waiting, R.string.detail_waiting, R.string.about_waiting)) {
            assertTrue(activity.getString(id) in texts)
        }
        assertEquals(activity.getString(R.string.notifications_why_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The engine's first frame to the Mac is expected to be HELLO_VIEWER.
        connect().next(FrameCodec.HELLO_VIEWER)
    }

    @Test
    fun tryAgainAfterAFailureStartsTheEngineAgain() {
        val mac = connect()
        // A host hello with codec 9 is expected to end in failure, which puts the try_again text
        // on screen.
        mac.send(FrameCodec.HELLO_HOST, hostHello(9))
        until { activity.getString(R.string.try_again) in RunApp.screenTexts(activity) }
        // Clicks the first node that has an OnClick action, so this relies on the try-again button
        // being the first clickable node.
        RunApp.semanticsNodes(activity).firstNotNullOf { it.config.getOrNull(SemanticsActions.OnClick) }.action!!()
        // After the click the engine connects again, seen as a new HELLO_VIEWER on a fresh accept.
        mac.accept().next(FrameCodec.HELLO_VIEWER)
    }

    @Test
    fun aTouchReachesTheMacInVideoPixels() {
        val mac = connect()
        mac.send(FrameCodec.HELLO_HOST, hostHello(FrameCodec.CODEC_H264))
        // A lastWidth of 1920 shows that the hello's 1920x1080 video size has been taken in.
        until { SpanHub.lastWidth == 1920 }
        // Lets pending main-thread work, such as layout, run so that the surface has a size before
        // it is touched.
        shadowOf(Looper.getMainLooper()).idle()
        // A depth-first search that returns the first SurfaceView under a view.
        fun find(v: View): SurfaceView? =
            v as? SurfaceView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val surface = find(activity.window.decorView)!!
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, surface.width / 2f, surface.height / 4f, 0))
        val touch = mac.next(FrameCodec.TOUCH)
        assertEquals(MotionEvent.ACTION_DOWN, touch[0].toInt())
        // The touch lands at half width and a quarter of the height. Over a 1920x1080 video that
        // is 1920/2=960 and 1080/4=270, allowing 1 for rounding, which assumes the surface covers
        // the whole video.
        assertEquals(960.0, FrameCodec.read16(touch, 1).toDouble(), 1.0)
        assertEquals(270.0, FrameCodec.read16(touch, 3).toDouble(), 1.0)
    }

    @Test
    fun aRotationSendsTheNewScreenShape() {
        val mac = connect()
        mac.next(FrameCodec.HELLO_VIEWER)
        // Switching to landscape and applying the change should make the engine send a
        // DEVICE_UPDATE. Its screen field has width in the first 16 bits and height in the next,
        // so width must now be greater than height.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        val screen = FrameCodec.fields(mac.next(FrameCodec.DEVICE_UPDATE), 0)[FrameCodec.FIELD_SCREEN]!!
        assertTrue(FrameCodec.read16(screen, 0) > FrameCodec.read16(screen, 2))
    }

    @Test
    fun deviceSyncSetsTheBrightness() {
        // A brightness of 0.4 from device sync must land unchanged in the window's
        // screenBrightness.
        activity.onDeviceSync(0.4f, null, false)
        assertEquals(0.4f, activity.window.attributes.screenBrightness)
    }
}
