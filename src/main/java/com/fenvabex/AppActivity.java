/*
 * Hosts the Cocos2d-x game screen and passes each lifecycle step to one WJUtilsTap helper.
 * onCreate creates and starts that helper, registers it for in-app purchases and has it show the
 * splash view. The later lifecycle callbacks check the helper for null, because onCreate can
 * finish a duplicate launcher copy before the helper exists. onActivityResult sends results to the
 * helper, and for two request codes also to the Tencent SDK. The remaining interface methods
 * return this activity, the helper's layout, or fixed false and null values.
 */
package com.fenvabex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RelativeLayout;

import com.fenvabex.dressupworld.R;
import com.fenvabex.fflibrarytaptap.WJUtilsTap;
import com.fenvabex.utils.ff.FFUtilsInterface;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity implements FFUtilsInterface {
    private WJUtilsTap utils;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A copy that is not the task root and was opened by a launcher MAIN intent sits above a
        // game that is already running. It finishes and returns before creating utils, so utils
        // stays null for its whole life.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                Log.w("AppActivity","is invalid intent.");
                return;
            }
        }
        utils = new WJUtilsTap();
        utils.start(this);

        utils.registerIap();
        boolean switchHealthView = getResources().getBoolean(R.bool.fenvabex_health_notice_switch);
        boolean switchGameCode = getResources().getBoolean(R.bool.fenvabex_game_code_switch);
        String gameRatedCode   = getResources().getString(R.string.fenvabex_game_code);
        String backGround      = "#6c6c6c";

        // The rated code is passed on only when the switch is on and the string is neither empty
        // nor the literal "****". Otherwise the same image, health flag and background go in with
        // an empty code.
        if( switchGameCode && !TextUtils.isEmpty(gameRatedCode) && !TextUtils.equals( "****", gameRatedCode)){
            utils.showSplashView(R.drawable.splash_port, switchHealthView, gameRatedCode,backGround);
        }else{
            utils.showSplashView(R.drawable.splash_port, switchHealthView,"",backGround);
        }

    }
    @Override
    protected void onStart() {
        super.onStart();
        if (null != utils) {
            utils.onStart();
        }
    }

    @Override
    protected void onPause() {
        // The helper pauses before the engine's own onPause runs. onResume also calls the helper
        // before super.
        if (null != utils) {
            utils.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (null != utils) {
            utils.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (null != utils) {
            utils.onStop();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d("AppActivity..","onDestroy..");
        try {
            // IAP is unregistered before the helper is destroyed. Any exception is caught so that
            // super.onDestroy still runs.
            if (utils != null) {
                utils.unRegisterIap();
                utils.onDestroy();
            } else {
                Log.e("WJUtils", "ERROR: utils is empty.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("WJUtils", "ERROR: Game Exit Failed.");
        }
        super.onDestroy();
        // Ends the whole process after teardown, so every activity and all static state go with
        // it. A launcher copy that finished at once (utils null) leaves the running game alone.
        if (utils != null) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The helper sees every result, whatever the request code, before the Tencent check below.
        utils.onActivityResult(requestCode, resultCode, intent);
        // Forward Tencent SDK results
        if (requestCode == 11101 ||
                requestCode == 10102) {
            // All four listener callbacks are empty, so the SDK gets the result data but no
            // outcome is acted on here.
            Tencent.onActivityResultData(requestCode, resultCode, intent, new IUiListener() {
                @Override
                public void onComplete(Object o) {

                }

                @Override
                public void onError(UiError uiError) {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onWarning(int code) {

                }
            });
        }

    }

    @Override
    public void onBackPressed() {
        // The helper's static onBackPressed returns a string. Only "1" consumes the press; any
        // other value, null included, falls through to the default back behaviour.
        if ("1".equals(WJUtilsTap.onBackPressed())) {
            return;
        }
        super.onBackPressed();

    }

    /**
     * A successful purchase needs no work in this activity.
     */
    @Override
    public void iapSuccess(String data) {

    }

    @Override
    public RelativeLayout getLayout() {
        // This reads utils without a guard, so it is meaningful only after onCreate has created
        // the helper.
        return utils.getAbsLayout();
    }

    /**
     * This hook, the three AR hooks below and the string hook ignore their arguments and return
     * false or null.
     */
    @Override
    public boolean onBeforeHandleMessage(Message msg) {
        return false;
    }

    @Override
    public boolean onShowARCameraDialog(Uri uri, String param) {
        return false;
    }

    @Override
    public boolean onARCameraComplete(String param) {
        return false;
    }

    @Override
    public boolean onBeforeShowARDialogPrompt(String param) {
        return false;
    }

    @Override
    public String onBeforeHandleRetStringMessage(int actionType, String param) {
        return null;
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
