/*
 * Turns each incoming Firebase message into a local notification that opens MainActivity.
 * onMessageReceived takes the title, body and push code from the data map when it has entries, and
 * otherwise from the notification payload. showNotification then builds a one-shot PendingIntent
 * carrying the push code, makes sure the "default" channel exists on Android 8.0 and later, and
 * posts the notification. Both methods catch and print exceptions, so a failing message is only
 * logged rather than thrown out of the service.
 */
package jp.co.renvivia.c6develop.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.renvivia.c6develop.MainActivity;

import net.ultra_chichi.app.R;

public class FcmMessageReceiverService extends FirebaseMessagingService {
    private static String TAG = FcmMessageReceiverService.class.getSimpleName();

    private void showNotification(String title, String body, String pushCd) {
        // インテント作成
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the task, activities above it are
        // finished, so tapping lands the user back on MainActivity rather than on a deeper screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // PUSHコードを追記
        intent.putExtra("push_cd", pushCd);

        // PendingIntentオブジェクトを取得
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // 音
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // NotificationBuilder作成
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(soundUri);

        // notify always uses id 1, so each new message replaces the previous notification instead
        // of adding another one.
        try {
            // NotificationManager作成
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Android 8.0以上もサポートする
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id must match the "default" id given to the builder. Creating a
                // channel that already exists does not fail, so running this for every
                // notification is harmless.
                NotificationChannel channel = new NotificationChannel("default", "アプリコット通知", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // 通知を表示
            notificationManager.notify(1, notificationBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A data payload takes priority; the notification payload is read only when data is empty.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.w(TAG, "通知を受信しました。");

        try {
            // These defaults apply when keys are absent: a data map without "title" still shows
            // this fixed title, and a missing body or push_cd leaves an empty string.
            String targetTitle = "通知を受信しました。";
            String targetBody = "";
            String targetPushCd = "";

            // データがある場合
            if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
                Log.d(TAG, "dataが存在します。 size: " + remoteMessage.getData().size());
                // Only the keys title, body and push_cd are used; all entries are printed. For
                // example, data {title: "Sale", push_cd: "7"} gives title "Sale", body "" and push
                // code "7".
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                    System.out.println(entry.getKey() + ": " + entry.getValue());
                    if (entry.getKey().equals("title")) {
                        targetTitle = entry.getValue();
                    }
                    if (entry.getKey().equals("body")) {
                        targetBody = entry.getValue();
                    }
                    if (entry.getKey().equals("push_cd")) {
                        targetPushCd = entry.getValue();
                    }
                }
            }
            // 通知の方
            else if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "notificationが存在します。");

                // The notification payload supplies no push code, so targetPushCd stays empty in
                // this branch. A null title or body is passed on as is.
                targetTitle = remoteMessage.getNotification().getTitle();
                targetBody = remoteMessage.getNotification().getBody();
            }

            // 通知を表示
            showNotification(targetTitle, targetBody, targetPushCd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
