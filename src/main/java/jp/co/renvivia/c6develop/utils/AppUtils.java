/*
 * Static helpers: a color lookup that returns null on any problem, a random alphanumeric string
 * builder, and registration of the device's ANDROID_ID and Firebase token with the server.
 * Registration needs PortalPreferences and HttpRequestManager to have been initialised first. A
 * successful send is recorded in the "isRegistrationSent" preference, and sending is skipped while
 * that flag is set unless the caller forces it.
 */
package jp.co.renvivia.c6develop.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Random;

import jp.co.renvivia.c6develop.MainActivity;

public class AppUtils {

    public final static String TAG = "e";

	// 色の安全取得
	public static Integer getColor(HashMap<String, String> colors, String targetName) {
		// Returns null rather than throwing when the map is null or empty, the name is missing, or
		// its value is empty. Callers must null-check the result before unboxing it to an int.
		if (colors != null && colors.size() > 0 && colors.containsKey(targetName) && !colors.get(targetName).equals("")) {
			try {
				// Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB". Any other text
				// throws, and the catch below turns that into null.
				return Color.parseColor(colors.get(targetName));
			} catch (Exception e) {
                Log.d(TAG, "色の形式に異常があります: " + e.getLocalizedMessage());
                return null;
			}
		} else {
			return null;
		}
	}
	
	// ランダムな文字列を生成
	public static String generateRandomString(int length) {
        StringBuilder randomString = new StringBuilder();

        // There are 62 candidates, each picked uniformly with java.util.Random, so a length of 8
        // yields one of 62^8 strings. A length of 0 or less yields "".
        String candidates = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        Random rand = new Random();
        for(int i = 0; i < length; i++){
            randomString.append(candidates.charAt(rand.nextInt(candidates.length())));
        }

        return randomString.toString();
    }

    // FCMトークンをサーバーに登録
    public static void registerDeviceToken(Context appContext, final boolean force) {

        // ANDROID_ID
        String ANDROID_ID = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        // FCMトークン
        String FCM_TOKEN = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "ANDROID_ID: " + ANDROID_ID + ", FCMトークン: " + FCM_TOKEN);

        // The token is copied into MainActivity before validation, so it is stored even when the
        // send below is skipped.
        try {
            // とりあえずmainActivityに入れてみる
            MainActivity.fcmToken = FCM_TOKEN;
        } catch (Exception e) {

        }

        // バリデーション
        if (ANDROID_ID == null || ANDROID_ID.equals("") || FCM_TOKEN == null || FCM_TOKEN.equals("")) return;

        // サーバーにまだ送信されていないとわかれば送信
        if (force || !PortalPreferences.getInstance().getPrefs().getBoolean("isRegistrationSent", false)) {
            try {
                Log.d(TAG, "Sending registration to server...");

                HttpRequestManager httpManager = HttpRequestManager.getInstance();

                // Callback
                HttpRequestManager.RequestCallback callback = new HttpRequestManager.RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // The flag is set for any success response, whatever its body, so later
                        // non-forced calls will not resend.
                        if (result != null) {
                            Log.d(TAG, "result: " + result);
                        }

                        // 送信成功をプリファレンスに記録
                        SharedPreferences.Editor editor = PortalPreferences.getInstance().getPrefs().edit();
                        editor.putBoolean("isRegistrationSent", true);
                        editor.commit();
                    }

                    @Override
                    public void onError(String errMsg) {
                        Log.e(TAG, "Error: " + errMsg);
                    }
                };

                // No params are passed, so HttpRequestManager puts only app_ver in the body. The
                // ID and token travel in the query string.
                httpManager.postRequest("https://app.example/admin/v1/set_uuid?uid=" + ANDROID_ID + "&tkn=" + FCM_TOKEN, null, callback);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }
}
