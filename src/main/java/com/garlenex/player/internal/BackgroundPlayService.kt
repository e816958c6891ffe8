/*
 * Keeps background playback in a foreground service whose notification carries play/pause and stop
 * actions plus a delete intent. Each of these is a PendingIntent aimed back at this service, so
 * taps arrive in onStartCommand and are dispatched to the callbacks stored in the companion.
 * setCallbacks must run before a tap, or the tap does nothing. A start with none of the three
 * actions posts the notification through startForeground.
 */
package com.garlenex.player.internal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

/**
 * 后台播放前台服务。
 *
 * 启动后发布媒体播放通知（播放/暂停、停止操作，滑动删除），并调用 startForeground。
 * 通知操作通过 PendingIntent 回到本服务，再交给 [setCallbacks] 设置的播放器回调。
 */
class BackgroundPlayService : Service() {

    companion object {
        private const val CHANNEL_ID = "garlenex_background_play"
        private const val NOTIFICATION_ID = 1001
        internal const val ACTION_PLAY_PAUSE = "com.garlenex.player.action.PLAY_PAUSE"
        internal const val ACTION_STOP = "com.garlenex.player.action.STOP"
        internal const val ACTION_SWIPE_DISMISS = "com.garlenex.player.action.SWIPE_DISMISS"

        @Volatile private var onPlayPause: (() -> Unit)? = null
        @Volatile private var onStop: (() -> Unit)? = null
        @Volatile private var onSwipeDismiss: (() -> Unit)? = null

        /** 保存播放器回调，服务启动前设置。 */
        fun setCallbacks(onPlayPause: () -> Unit, onStop: () -> Unit, onSwipeDismiss: () -> Unit) {
            this.onPlayPause = onPlayPause
            this.onStop = onStop
            this.onSwipeDismiss = onSwipeDismiss
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY_PAUSE -> onPlayPause?.invoke()
            ACTION_STOP -> {
                onStop?.invoke()
                // Only stop ends the service; swipe dismissal just invokes its callback and leaves
                // the service running.
                stopSelf()
            }
            ACTION_SWIPE_DISMISS -> onSwipeDismiss?.invoke()
            else -> startForeground(NOTIFICATION_ID, buildNotification())
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    @Suppress("DEPRECATION")
    private fun buildNotification(): Notification {
        // Notification channels exist only from API 26; older versions use the deprecated builder,
        // which the suppression covers.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "后台播放", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }
        return builder
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("后台播放中")
            .addAction(android.R.drawable.ic_media_pause, "播放/暂停", actionIntent(ACTION_PLAY_PAUSE))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止", actionIntent(ACTION_STOP))
            .setDeleteIntent(actionIntent(ACTION_SWIPE_DISMISS))
            .build()
    }

    /**
     * Each action gets its own request code from its hash, so the three intents stay separate.
     */
    private fun actionIntent(action: String): PendingIntent = PendingIntent.getService(
        this, action.hashCode(), Intent(this, BackgroundPlayService::class.java).setAction(action),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}
