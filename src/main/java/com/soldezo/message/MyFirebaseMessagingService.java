/*
 * Turns each incoming push message into a system notification, then broadcasts update so an open
 * message list fetches from the server. It also stores each new push token for later requests.
 */
package com.soldezo.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Shared across messages and incremented after each notify, so every notification gets its own
     * id and pending-intent request code and none replaces an earlier one.
     */
    private static int id = 0;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        //消息名稱+消息內容
        Map<String, String> data = message.getData();
        String channelID = getString(R.string.channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelID);
        builder.setSmallIcon(R.mipmap.dialog);
        builder.setContentTitle(data.get("name"));
        builder.setContentText(data.get("message"));
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setDefaults(Notification.DEFAULT_ALL);
        Intent intent= new Intent();
        PendingIntent pIntent = PendingIntent.getBroadcast(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pIntent);
        builder.setAutoCancel(true);
        NotificationManager service = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (service == null) return;
        //適用於 Android 8.0 (API 級別 26) 及更高版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelID, getString(R.string.channel_title),
                    NotificationManager.IMPORTANCE_HIGH);
            service.createNotificationChannel(channel);
        }
        Notification notification = builder.build();
        service.notify(id, notification);
        id++;
        //MainAcitivity更新介面(產生一個對應名稱的對象)
        sendBroadcast(new Intent("update"));
    }

    //token候回傳
    @Override
    public void onNewToken(String token) {
        // Saved as the device value that the list screen sends with each fetch.
        MySave.setLoginDevice(this,token);
    }
}
