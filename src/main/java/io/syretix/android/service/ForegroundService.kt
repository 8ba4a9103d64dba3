/*
 * Does all its work in onStartCommand. Each start makes sure the low-importance meeting channel
 * exists, builds an ongoing notification on it and moves the service to the foreground under a
 * fixed notification id. Binding is not supported, so the service lives only as a started service.
 */
package io.syretix.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.syretix.android.R

/**
 * Keeps the app in the foreground, with a notification, while a meeting lives, so that the
 * microphone and camera keep running in the background. MeetingViewModel starts and stops it.
 */
class ForegroundService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Meeting")
                .build()
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Meeting in progress")
            .setSmallIcon(R.drawable.ic_meeting_notification)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // Not sticky: if the process is killed, the system does not restart the service on its
        // own.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        const val CHANNEL_ID = "meeting"
        const val NOTIFICATION_ID = 1
    }
}
