/*
 * Reacts to a refreshed Firebase instance token by logging it and calling AppUtils registration
 * with force set. Forcing means the new token is posted to the server even when an earlier send
 * was already recorded as done.
 */
package jp.co.renvivia.c6develop.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.co.renvivia.c6develop.utils.AppUtils;

public class FcmIdService extends FirebaseInstanceIdService {

    private static String TAG = FcmIdService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, "Nuevo ID: " + refreshedToken);

        // 送信
        AppUtils.registerDeviceToken(getApplicationContext(), true);
    }
}
