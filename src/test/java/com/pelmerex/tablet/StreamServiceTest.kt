/*
 * Robolectric tests of StreamService. The posted notification's title must follow the engine from
 * waiting to connected. The disconnect action must make the engine send BYE, close its socket and
 * stop the service. Each test must assign mac, because stop closes it and reading an unassigned
 * lateinit throws.
 */
package com.pelmerex.tablet

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreamServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(StreamService::class.java)
    private lateinit var mac: LoopbackMac

    @After
    fun stop() {
        SpanHub.engine.stop()
        mac.close()
    }

    /**
     * Reads the title of the service's notification from the shadow NotificationManager.
     */
    private fun title() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(StreamService.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun theNotificationFollowsThePhase() {
        // No Mac is listening yet, so the first title is the waiting one.
        service.create().startCommand(0, 1)
        assertEquals(app.getString(R.string.notification_waiting_title), title())
        // Once a LoopbackMac accepts the engine's connection, the title changes to
        // notification_title.
        mac = LoopbackMac().accept()
        until { title() == app.getString(R.string.notification_title) }
    }

    @Test
    fun disconnectStopsTheEngineAndTheService() {
        mac = LoopbackMac()
        service.create().startCommand(0, 1)
        mac.accept().next(FrameCodec.HELLO_VIEWER)
        // The same controller gets a second start, now carrying ACTION_DISCONNECT, with startId 2.
        service.withIntent(Intent(app, StreamService::class.java).setAction(StreamService.ACTION_DISCONNECT)).startCommand(0, 2)
        mac.next(FrameCodec.BYE)
        // A read of -1 shows that the engine closed its end of the connection.
        assertEquals(-1, mac.socket.getInputStream().read())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
