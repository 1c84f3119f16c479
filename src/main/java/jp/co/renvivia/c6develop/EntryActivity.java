/*
 * Forwards every launch to SplashActivity, passing on a push event code when one arrived, and then
 * closes itself.
 */
package jp.co.renvivia.c6develop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * アプリのエントリーActivity クラス。
 * アプリが初めて起動されたとき、post通知を受け取ったときなど、最初に呼ばれるActivityクラス。
 * 特にこのクラスでは何もしない。次に起動するSplash画面用Activityに処理を渡すだけ。
 */
public class EntryActivity extends Activity {
    public static final String TAG = EntryActivity.class.getSimpleName();


    /**
     * Bundle生成。処理開始
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        Intent intent = new Intent(this, SplashActivity.class);

        //< プッシュ通知メッセージのイベントコードを取得。
        String pushCd = getIntent().getStringExtra("push_cd");
        // The extra is copied only when present, so SplashActivity can tell a push launch from a
        // normal one.
        if (pushCd != null) {
            Log.d(TAG, "pushCd: " + pushCd);
            intent.putExtra("push_cd", pushCd);
        }


        startActivity(intent);
        // Finishing here keeps this activity out of the back stack, so Back from the splash screen
        // does not return to it.
        finish();
    }
}
