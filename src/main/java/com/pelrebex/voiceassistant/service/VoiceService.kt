/*
 * Keeps the assistant alive as a foreground service. onCreate creates the notification channel,
 * posts the ongoing notification, then creates, initializes and starts the single
 * VoiceAssistantManager, and only then opens the MediaSession that forwards headset presses to it.
 * Activities bind through LocalBinder to reach that manager. onDestroy releases the session before
 * the manager.
 */
package com.pelrebex.voiceassistant.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.session.MediaSession
import android.os.Binder
import android.os.IBinder
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import com.pelrebex.voiceassistant.R
import com.pelrebex.voiceassistant.config.AppConfig

/**
 * 前台服务：持有唯一的 VoiceAssistantManager，常驻通知让系统不轻易杀掉它。
 * 耳机的接听键 / 播放暂停键经 MediaSession 送到这里，等同于说「小智」唤醒。
 */
class VoiceService : Service() {

    /**
     * Returns the service object itself, so it is usable only by clients in the same process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): VoiceService = this@VoiceService
    }

    private val binder = LocalBinder()
    private lateinit var assistantManager: VoiceAssistantManager
    private var mediaSession: MediaSession? = null

    private val mediaButtonCallback = object : MediaSession.Callback() {
        override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
            @Suppress("DEPRECATION")
            val event = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            // Events with no key, or with any other key, go to the default MediaSession handling.
            if (event == null || (event.keyCode != KeyEvent.KEYCODE_HEADSETHOOK &&
                    event.keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
                return super.onMediaButtonEvent(mediaButtonIntent)
            }
            // One press sends a down and an up event; only the down wakes.
            if (event.action == KeyEvent.ACTION_DOWN) assistantManager.triggerWakeByButton()
            // Both the down and the up event are reported as handled, so the system takes no other
            // action for either.
            return true
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before a notification using its id is posted. IMPORTANCE_LOW
        // keeps it silent.
        val channel = NotificationChannel(
            AppConfig.NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, AppConfig.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("语音助手运行中：按耳机键或说「小智」唤醒")
            .setOngoing(true)
            .build()
        // Called first thing after the notification is built, because a service started with
        // startForegroundService must enter the foreground soon after starting.
        startForeground(AppConfig.NOTIFICATION_ID, notification)

        // Created before the MediaSession exists, so the button callback never sees an
        // uninitialized lateinit manager.
        assistantManager = VoiceAssistantManager(this)
        assistantManager.init()
        assistantManager.start()

        mediaSession = MediaSession(this, "VoiceService").apply {
            setCallback(mediaButtonCallback)
            isActive = true
        }
    }

    /** 会议按钮每次点击都会 startForegroundService：服务已在运行时不重置当前这一轮 */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    /**
     * Every bind receives the same binder and so the same service and manager.
     */
    override fun onBind(intent: Intent): IBinder = binder

    fun getAssistantManager(): VoiceAssistantManager = assistantManager

    override fun onDestroy() {
        mediaSession?.release()
        mediaSession = null
        // Released after the session, so no late button press reaches a released manager.
        assistantManager.release()
        super.onDestroy()
    }
}
