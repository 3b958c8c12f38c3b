/*
 * Keeps audio recording in a foreground service: creation shows a silent notification under id 3,
 * and each start command calls AudioRecorder to begin recording.
 */
package com.quaravik.camera.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.quaravik.camera.R;
import com.quaravik.camera.util.AudioRecorder;

public class RecordService extends Service {

    private void showRecordNotification() {
        String channelName = getResources().getString(R.string.notification_record_foreground);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a channel is required; it is high importance yet silent and without
            // vibration, and, unlike the download notification, has no tap action.
            NotificationChannel channel = new NotificationChannel("RECORD_01", channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(false);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
            notification = new Notification.Builder(this, "RECORD_01")
                    .setContentText(getResources().getString(R.string.notification_being_record))
                    .setContentTitle(getResources().getString(R.string.notification_record))
                    .setSmallIcon(getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .build();
        } else {
            notification = new Notification.Builder(getApplicationContext())
                    .setContentText(getResources().getString(R.string.notification_being_record))
                    .setContentTitle(getResources().getString(R.string.notification_record))
                    .setSmallIcon(getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .build();
        }
        startForeground(3, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showRecordNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the notification is removed here; the recorder is not touched in this method.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //开始录音
        AudioRecorder.getInstance().start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
