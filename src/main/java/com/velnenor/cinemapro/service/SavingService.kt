/*
 * Shows an ongoing low-importance notification while saving is in progress, then stops itself
 * after one minute. Each start command creates the notification channel if it is missing, promotes
 * the service to the foreground with the camera type, and arms a one-shot timer. The timer's task
 * cancels the timer and calls stopSelf. onDestroy cancels the same timer, so `selfTimer` is shared
 * between the main thread and the timer thread.
 */
package com.velnenor.cinemapro.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import com.velnenor.cinemapro.R
import com.velnenor.cinemapro.common.util.CamLog
import java.util.Timer
import java.util.TimerTask

/**
 * This is a foreground service for notify to user that processing on maybe background.
 */
class SavingService : Service() {

    /**
     * Non-null only while a stop is pending, so repeated start commands do not extend the
     * one-minute window.
     */
    private var selfTimer: Timer? = null

    override fun onDestroy() {
        super.onDestroy()
        stopSelfTimer()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channelTitle = getString(
                R.string.cinema_rec_notification_channel_title_saving_process_txt)
        val channelText = getString(
                R.string.cinema_rec_notification_channel_description_saving_process_txt)
        // Looking the channel up first means only the first start creates it, and later starts
        // reuse it.
        var channel = notificationManager.getNotificationChannel(NOTIFICATION_ID_NAME)
        if (null == channel) {
            val importance = NotificationManager.IMPORTANCE_LOW
            channel = NotificationChannel(NOTIFICATION_ID_NAME, channelTitle, importance)
            channel.description = channelText
            notificationManager.createNotificationChannel(channel)
        }

        val builder = Notification.Builder(this, NOTIFICATION_ID_NAME)
        builder.setContentTitle(getString(
                R.string.cinema_rec_notification_title_saving_in_progress_txt))
        builder.setContentText(getString(
                R.string.cinema_rec_notification_text_saving_in_progress_txt))
        builder.setSmallIcon(R.drawable.cine_notification_app_icn)
        // Asks the system to show the notification at once instead of letting it delay display.
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        val notification = builder.build()

        try {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
        } catch (e: RuntimeException){
            CamLog.w("start SavingService failed.", e)
        }

        startSelfTimer()

        // On restart after being killed, the service runs this method again with a null intent,
        // which is never read here.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startSelfTimer() {
        if (null != selfTimer) {
            return
        }
        // The timer's thread is a daemon thread, and the task runs once after SLEEP_TIME_MILLIS.
        val timer = Timer(true)
        selfTimer = timer
        timer.schedule(StopSavingServiceTask(this), SLEEP_TIME_MILLIS)
    }

    /**
     * Synchronized because it is called from onDestroy on the main thread and from the timer
     * thread.
     */
    @Synchronized
    private fun stopSelfTimer() = selfTimer?.let {
        it.cancel()
        it.purge()
        selfTimer = null
    }

    companion object {
        const val NOTIFICATION_ID = 1
        private const val NOTIFICATION_ID_NAME = "cinemapro_foregroundservice"
        private const val SLEEP_TIME_MILLIS = 60000L
    }

    private class StopSavingServiceTask(private val savingService: SavingService) : TimerTask() {

        override fun run() {
            // Clears the timer before stopSelf, so the later onDestroy finds nothing left to
            // cancel.
            savingService.stopSelfTimer()
            savingService.stopSelf()
        }
    }
}
