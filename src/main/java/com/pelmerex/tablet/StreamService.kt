/*
 * A foreground service that keeps streaming alive when MainActivity is gone, with an ongoing
 * notification whose text follows SpanHub's phase. Each start command posts the notification,
 * registers a phase observer that reposts it and calls SpanHub.ensure(). A start carrying the
 * disconnect action instead stops the engine and the service.
 */
package com.pelmerex.tablet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.IBinder

/**
 * Keeps the stream alive while the screen is away, with a notification that follows the phase
 * and offers Disconnect.
 */
class StreamService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's Disconnect action arrives here as a start command.
        if (intent?.action == ACTION_DISCONNECT) {
            SpanHub.engine.stop()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            // Not sticky, so the system does not restart a service the user disconnected.
            return START_NOT_STICKY
        }
        val manager = getSystemService(NotificationManager::class.java)!!
        // Creating a channel that already exists changes nothing, so repeating this on every start
        // is harmless.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW),
        )
        startForeground(NOTIFICATION_ID, notification(SpanHub.lastPhase))
        // Reposting under the same id replaces the notification in place.
        SpanHub.phaseObserver = { manager.notify(NOTIFICATION_ID, notification(it)) }
        SpanHub.ensure()
        // Sticky, so the system restarts the service and the stream if it kills the process.
        return START_STICKY
    }

    override fun onDestroy() {
        // Stops SpanHub from posting to a notification that no longer exists.
        SpanHub.phaseObserver = null
        super.onDestroy()
    }

    private fun notification(phase: StreamEngine.Phase): Notification {
        val waiting = phase == StreamEngine.Phase.Waiting
        // Request codes 0 and 1 keep the two PendingIntents distinct.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val disconnect = PendingIntent.getService(
            this, 1, Intent(this, StreamService::class.java).setAction(ACTION_DISCONNECT), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(getString(if (waiting) R.string.notification_waiting_title else R.string.notification_title))
            .setContentText(getString(if (waiting) R.string.notification_waiting_text else R.string.notification_text))
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null as Icon?, getString(R.string.disconnect), disconnect).build())
            .build()
    }

    companion object {
        const val CHANNEL = "span"
        const val NOTIFICATION_ID = 1
        const val ACTION_DISCONNECT = "com.pelmerex.tablet.DISCONNECT"
    }
}
