/*
 * Launch screen that decides where the user goes next. onCreate reads a push_cd extra, and for
 * ACTION_VIEW links the introducer_cd and login_id from the URI. On the first launch on API 23 and
 * up it asks for storage and camera permissions. startNavigation runs once those are answered or
 * not needed, and 1.5 s later either checks the stored customer code with the server or goes
 * straight to RegistrationActivity. The server's answer opens HomeActivity or
 * RegistrationActivity; failures show a MessageDialog whose OK finishes this activity.
 */
package jp.co.renvivia.c6develop;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.co.renvivia.c6develop.dialogs.MessageDialog;
import jp.co.renvivia.c6develop.models.CustomerCheckJSON;
import jp.co.renvivia.c6develop.utils.AppUtils;
import jp.co.renvivia.c6develop.utils.HttpRequestManager;
import jp.co.renvivia.c6develop.utils.PortalPreferences;

import net.ultra_chichi.app.R;

public class SplashActivity extends AppCompatActivity {

    public static final String TAG = "SplashActivity";

    /**
     * Lets startNavigation's body run at most once per activity instance.
     */
    private boolean started = false;
    private MessageDialog alertDialog;
    private String customerCd;
    private String introducerCd;
    private String loginId;
    private HttpRequestManager httpClient;
    /**
     * Set in onCreate; showAlert passes it to the dialog, so alerts need onCreate to have run
     * first.
     */
    private FragmentManager fragmentManager;
    private String pushCd;
    /**
     * Posts the delayed navigation; onDestroy removes its callbacks so navigation does not fire
     * after the activity is gone.
     */
    private Handler handler = new Handler();

    private void startNavigation() {
        if (started) {
            return;
        }
        started = true;

        customerCd = PortalPreferences.getInstance().getPrefs().getString("customerCd", "");
        Log.d(TAG, "customerCd：" + customerCd);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Same rule as RegistrationActivity.onResume: a stored code with no login_id link
                // parameter is checked with the server. An empty code or any login_id goes to
                // registration, passing the link values on.
                if (!customerCd.equals("") && loginId == null) {
                    requestCustomerCheck();
                } else {
                    openRegistration();
                }
            }
        }, 1500);
    }

    private void requestCustomerCheck() {
        HttpRequestManager.RequestCallback listener = new HttpRequestManager.RequestCallback() {
            @Override
            public void onSuccess(String response) {
                String errorText = null;
                if (response != null) {
                    Log.d(TAG, response);
                    try {
                        CustomerCheckJSON info = new Gson().fromJson(response, CustomerCheckJSON.class);
                        // Home is opened only for status "ok" with touroku_kubun "2". A null
                        // status or another touroku_kubun goes to registration and keeps the
                        // stored data. A status of "ok" with missing data throws and ends in the
                        // alert below.
                        if (info.getStatus() != null && info.getStatus().equals("ok") &&
                                info.getData().getTouroku_kubun() != null &&
                                info.getData().getTouroku_kubun().equals("2")) {
                            openHome();
                        } else {
                            // A non-null status other than "ok" clears every preference,
                            // customerCd included. It also removes isFirstTime, so on API 23 and
                            // up the permission step runs again on the next launch.
                            if (info.getStatus() != null && !info.getStatus().equals("ok")) {
                                SharedPreferences.Editor editor = PortalPreferences.getInstance().getPrefs().edit();
                                editor.clear();
                                editor.commit();
                            }
                            openRegistration();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorText = "データが取得できません。";
                    }
                } else {
                    // A null response counts as a connection failure and shows the same
                    // net_connection_error text as onError.
                    errorText = getResources().getString(R.string.net_connection_error);
                    Log.e(TAG, "サーバーに接続できません。接続状況を確認してください。");
                }
                if (errorText != null) {
                    Log.e(TAG, errorText);
                    // OK on the alert finishes the splash screen without opening any other screen.
                    showAlert(
                            errorText, true,
                            new MessageDialog.MessageDialogListener() {
                                @Override
                                public void onOkClicked() {
                                    finish();
                                }
                            });
                }
            }
            @Override
            public void onError(String error) {
                showAlert(
                        getResources().getString(R.string.net_connection_error), true,
                        new MessageDialog.MessageDialogListener() {
                            @Override
                            public void onOkClicked() {
                                finish();
                            }
                        });
            }
        };

        // Built the same way as RegistrationActivity's poll: customer_cd always, uid and tkn only
        // when non-empty.
        StringBuilder params = new StringBuilder("customer_cd=" + customerCd);
        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (deviceId != null && ! deviceId.equals("")) {
            params.append("&uid=" + deviceId);
        }
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null && ! token.equals("")) {
            params.append("&tkn=" + token);
        }

        httpClient = HttpRequestManager.getInstance();
        httpClient.postRequest("https://app.portal.example/admin/v1/customer_check" + "?" + params.toString(),
                null, TAG, listener);
    }

    /**
     * The extras are added even when null; RegistrationActivity then reads null for both and loads
     * the page without a query.
     */
    private void openRegistration() {
        Intent intent = new Intent(SplashActivity.this, RegistrationActivity.class);
        intent.putExtra("introducerCd", introducerCd);
        intent.putExtra("loginId", loginId);
        startActivity(intent);
        SplashActivity.this.finish();
    }

    private void openHome() {
        Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
        // push_cd is passed on only when the launch intent carried it.
        if (pushCd != null) {
            Log.d(TAG, "pushCd: " + pushCd);
            intent.putExtra("push_cd", pushCd);
        }
        startActivity(intent);
        SplashActivity.this.finish();
    }

    /**
     * Any open alert is dismissed first, so at most one MessageDialog is held. The title argument
     * is the text shown.
     */
    public void showAlert(String title, boolean cancelable, MessageDialog.MessageDialogListener listener) {
        dismissAlert();
        alertDialog = MessageDialog.newInstance(title, cancelable, listener);
        alertDialog.show(fragmentManager, "MyAlertDialog");
    }

    /**
     * Any exception from dismiss is ignored, and the reference is cleared either way.
     */
    public void dismissAlert() {
        try
        {
            if(alertDialog != null)
                alertDialog.dismiss();
        }
        catch (Exception exInner) { }
        alertDialog = null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate...");
        super.onCreate(savedInstanceState);

        fragmentManager = getSupportFragmentManager();
        pushCd = getIntent().getStringExtra("push_cd");
        setContentView(R.layout.activity_splash);
        Intent intent = getIntent();
        String action = intent.getAction();
        // Only links opened with ACTION_VIEW carry introducer_cd and login_id; on other launches
        // both stay null.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri intentUri = intent.getData();
            introducerCd = intentUri.getQueryParameter("introducer_cd");
            loginId = intentUri.getQueryParameter("login_id");
        }
        try {
            // The version name from the package info is shown on the splash layout; a lookup
            // failure leaves the text as laid out.
            String version = getApplicationContext().getPackageManager().
                    getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            TextView versionText = (TextView) findViewById(R.id.app_version);
            versionText.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AppUtils.registerDeviceToken(getApplicationContext(), true);

        final SharedPreferences preferences = PortalPreferences.getInstance().getPrefs();
        boolean isFirstTime = preferences.getBoolean("isFirstTime", true);
        // Permissions are asked only on API 23 and up and only while isFirstTime is missing or
        // true. Any missing storage or camera permission is requested with request code 1, and
        // navigation then waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isFirstTime) {
            Log.d(TAG, "isFirstTime!!!");
            // アクセス権限申請を行う
            List<String> permissionsRequired = new ArrayList<>();
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsRequired.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsRequired.add(android.Manifest.permission.CAMERA);
            }
            if (permissionsRequired.size() > 0) {
                // 必要なパーミッションを申請する
                requestPermissions(permissionsRequired.toArray(new String[permissionsRequired.size()]), 1);
            } else {
                Log.d(TAG, "!permissionsRequested");
                startNavigation();
            }
        } else {
            startNavigation();
        }
        // The flag is cleared here, before the permission answer arrives, so a later launch does
        // not ask again even if this request is never answered.
        if (isFirstTime) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isFirstTime", false);
            editor.commit();
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause .....");
        super.onPause();

        // Cancels a customer_check request still in flight when the screen is paused.
        if (httpClient != null) {
            httpClient.cancelRequests(TAG);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the pending navigation runnable posted by startNavigation.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty grantResults counts as all granted; otherwise the first denial stops
                // the scan. Navigation continues either way, after a warning dialog if something
                // was denied.
                boolean isAllAccept = true;
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i ++) {
                        Log.d(TAG, "permission: " + permissions[i] + " = " + grantResults[i]);
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            isAllAccept = false;
                            break;
                        }
                    }
                }
                if (isAllAccept) {
                    Log.d(TAG, "全て許可しました。");
                    startNavigation();
                } else {
                    // NG
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("警告");
                    builder.setMessage("いくつかのアクセス許可が拒否してるためアプリが正常に動作しません。");
                    builder.setPositiveButton(android.R.string.ok, null);
                    // Navigation resumes on dismiss, which covers both the OK button and
                    // cancelling the dialog.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            startNavigation();
                        }
                    });
                    builder.show();
                }
                break;
        }
    }


}
