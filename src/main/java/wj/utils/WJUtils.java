/*
 * Abstract bridge between the game's native side and Java. start() installs the single running
 * instance, a main-thread Handler and a full-screen ad frame on the activity, and the static entry
 * points work through that instance. Messages from callAction are posted and handled on the main
 * thread, first by the activity's onBeforeHandleMessage and then by the subclass's
 * onHandleMessage; callActionRetString answers on the caller's thread in the same order. Lifecycle
 * calls are forwarded to the subclass's onActivity* methods, and onDestroy drops pending messages,
 * the splash and the static instance.
 */
package wj.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.ff.FFUtilsInterface;

/**
 * The bridge between the game's C++ side and Java. The game posts numbered messages through
 * {@link #callAction} (handled on the main thread) or asks through {@link #callActionRetString}
 * (answered at once); Java talks back through {@link #sendMessageToCpp}. The activity is asked
 * first (FFUtilsInterface's onBefore* hooks), then the platform subclass.
 */
public abstract class WJUtils {

    /** How long the splash view stays over the game, in ms. */
    static final long SPLASH_DURATION_MS = 3000L;

    /** The standard health-gaming notice (健康游戏忠告). */
    static final String HEALTH_NOTICE = "抵制不良游戏，拒绝盗版游戏。注意自我保护，谨防受骗上当。\n"
            + "适度游戏益脑，沉迷游戏伤身。合理安排时间，享受健康生活。";

    /** The running instance, which the static entry points serve. */
    private static volatile WJUtils instance;

    /** The game activity. */
    protected Activity activityObj;

    /**
     * The activity's hooks, asked before the subclass; set by start().
     */
    private FFUtilsInterface ffInterface;
    /**
     * Main-looper Handler created in start(). callAction messages and the splash timeout go
     * through it, and onDestroy empties it.
     */
    private Handler handler;
    /**
     * Full-screen layer added above the game's content in start(); AdsUtils hands it to ad code.
     */
    private RelativeLayout absLayout;
    /**
     * The splash currently on screen, or null. The delayed removal compares against it so that a
     * newer splash is not taken down early.
     */
    private View splashView;

    /** Sends an event to the game's C++ side. */
    public static native void sendMessageToCpp(int actionType, int value, String param);

    /** Asks the game's library whether it is the V2 engine. */
    public static native boolean nativeIsV2();

    /** The running instance (the last one started and not yet destroyed), or null. */
    public static WJUtils getInstance() {
        return instance;
    }

    /**
     * Called by the game: posts the message to the main thread, where the activity's
     * onBeforeHandleMessage and then {@link #onHandleMessage} handle it.
     */
    public static void callAction(int actionType, String param) {
        // The volatile field is read once into a local because onDestroy can clear it between the
        // check and the use.
        WJUtils utils = instance;
        if (utils == null || utils.handler == null) {
            LogUtils.W("callAction " + actionType + " dropped: the game is not running");
            return;
        }
        // The action number travels as msg.what and the text in the Bundle under "param", where
        // dispatch reads it back for its log.
        Message msg = utils.handler.obtainMessage(actionType);
        Bundle data = new Bundle();
        data.putString("param", param);
        msg.setData(data);
        // Delivery is asynchronous, so callAction returns before the message is handled, and
        // onDestroy drops any message still queued.
        utils.handler.sendMessage(msg);
    }

    /**
     * Called by the game: answers at once, from the activity's onBeforeHandleRetStringMessage or
     * else from {@link #onHandleRetStringMessage}. Null when nobody answers.
     */
    public static String callActionRetString(int actionType, String param) {
        WJUtils utils = instance;
        if (utils == null) {
            LogUtils.W("callActionRetString " + actionType + ": the game is not running");
            return null;
        }
        // Runs on the caller's thread with no posting, so the activity hook and the subclass
        // answer from that thread.
        if (utils.ffInterface != null) {
            String answer = utils.ffInterface.onBeforeHandleRetStringMessage(actionType, param);
            // Any non-null answer, even "", wins over the subclass.
            if (answer != null) {
                return answer;
            }
        }
        return utils.onHandleRetStringMessage(actionType, param);
    }

    /** Shows a dialog with an OK button on the game activity, on the main thread. */
    public static void alert(final String title, final String msg) {
        WJUtils utils = instance;
        final Activity activity = utils == null ? null : utils.activityObj;
        // A missing or finishing activity cannot host a dialog, so the alert is only logged.
        if (activity == null || activity.isFinishing()) {
            LogUtils.W("alert dropped: " + title + " " + msg);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null listener on OK just closes the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /** "1" when the running game consumes the back press (it can't exit now), else "0". */
    public static String onBackPressed() {
        WJUtils utils = instance;
        // Without a running instance the press is not consumed, so the answer is "0".
        return utils != null && !utils.canExitGame() ? "1" : "0";
    }

    /**
     * Starts the bridge on the game activity: keeps the activity, lays the ad frame over the game
     * view and calls {@link #onActivityCreate()}.
     */
    public void start(FFUtilsInterface activity) {
        ffInterface = activity;
        activityObj = activity.getActivity();
        // Messages are handled on the main looper whatever thread posted them. dispatch's return
        // value tells the Handler whether the message was handled.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return dispatch(msg);
            }
        });
        // The instance is published after the handler exists, so callAction never finds an
        // instance without one.
        instance = this;
        // ModuleProvider now points at the game activity; onDestroy clears it only if it still
        // points there.
        ModuleProvider.get().setActivity(activityObj);

        // The frame covers the whole content area and is added after the game's own content, so it
        // draws on top.
        absLayout = new RelativeLayout(activityObj);
        activityObj.addContentView(absLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Called last, so the subclass finds the handler, the instance and the ad frame already in
        // place.
        onActivityCreate();
    }

    private boolean dispatch(Message msg) {
        // The activity hook runs first and the subclass second; the first to return true ends the
        // dispatch.
        if (ffInterface != null && ffInterface.onBeforeHandleMessage(msg)) {
            return true;
        }
        if (onHandleMessage(msg)) {
            return true;
        }
        // Unhandled messages are only logged. Returning false lets the Handler fall back to its
        // own handleMessage, which does nothing in the base Handler.
        LogUtils.W("unhandled message " + msg.what + " param=" + msg.getData().getString("param"));
        return false;
    }

    public Activity getActivity() {
        return activityObj;
    }

    /** The ad frame (MATCH_PARENT) over the game view. */
    public RelativeLayout getAbsLayout() {
        return absLayout;
    }

    /**
     * Lays a splash over the game: the image on bgColor, the health-gaming notice when
     * healthNoticeSwitch is on, and the game's rating code when one is given. It goes away after
     * {@link #SPLASH_DURATION_MS}.
     */
    public void showSplashView(int drawableRes, boolean healthNoticeSwitch, String gameRatedCode, String bgColor) {
        if (activityObj == null) {
            return;
        }
        RelativeLayout splash = new RelativeLayout(activityObj);
        try {
            // Color.parseColor accepts forms such as "#RRGGBB"; an unknown colour string or null
            // falls back to black.
            splash.setBackgroundColor(Color.parseColor(bgColor));
        } catch (IllegalArgumentException | NullPointerException e) {
            splash.setBackgroundColor(Color.BLACK);
        }
        splash.setClickable(true); // the game underneath gets no touches meanwhile

        ImageView image = new ImageView(activityObj);
        image.setImageResource(drawableRes);
        // CENTER_CROP fills the screen and cuts off edges instead of leaving bars.
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splash.addView(image, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout texts = new LinearLayout(activityObj);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        if (healthNoticeSwitch) {
            texts.addView(splashText(HEALTH_NOTICE));
        }
        if (!TextUtils.isEmpty(gameRatedCode)) {
            texts.addView(splashText(gameRatedCode));
        }
        // The texts sit in a full-width column whose bottom is 24dp above the bottom of the
        // splash.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                activityObj.getResources().getDisplayMetrics());
        splash.addView(texts, lp);

        // Any splash already showing is removed first, so at most one is on screen.
        removeSplashView();
        splashView = splash;
        activityObj.addContentView(splash, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final View shown = splash;
        // Uses the handler created in start(), so this method must run after start(). The timeout
        // checks identity: if a newer splash replaced this one, or onDestroy removed it, the
        // runnable does nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (splashView == shown) {
                    removeSplashView();
                }
            }
        }, SPLASH_DURATION_MS);
    }

    /**
     * White 12sp centred text for each line of the splash.
     */
    private TextView splashText(String text) {
        TextView tv = new TextView(activityObj);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    private void removeSplashView() {
        View view = splashView;
        // The field is cleared before the view is detached, so a pending timeout will not act on
        // the view again.
        splashView = null;
        // The view is removed only while it is attached to a ViewGroup; a detached view is left
        // alone.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Lifecycle forwarders: the activity calls these, and the subclass receives them as the
     * matching onActivity* methods.
     */
    public void onStart() {
        onActivityStart();
    }

    public void onPause() {
        onActivityPause();
    }

    public void onResume() {
        onActivityResume();
    }

    public void onStop() {
        onActivityStop();
    }

    /** Results of activities started for the game; the platform subclass handles its codes. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Stops the bridge: pending messages are dropped and the static entry points stop serving it. */
    public void onDestroy() {
        if (handler != null) {
            // Removes both the queued game messages and the splash timeout.
            handler.removeCallbacksAndMessages(null);
        }
        removeSplashView();
        // Cleared only if it is still this instance, so destroying an old bridge after a newer
        // start() leaves the new one serving.
        if (instance == this) {
            instance = null;
        }
        // The same check applies to ModuleProvider's activity, so a newer activity is not cleared.
        if (ModuleProvider.get().getActivity() == activityObj) {
            ModuleProvider.get().setActivity(null);
        }
    }

    /** Handles a posted game message; true when handled. The base handles none. */
    protected boolean onHandleMessage(Message msg) {
        // Subclasses override this to handle action numbers; returning false makes dispatch log
        // the message.
        return false;
    }

    /** Answers a synchronous game message; null when there is no answer. The base has none. */
    public String onHandleRetStringMessage(int actionType, String param) {
        return null;
    }

    /** Starts a purchase; param is "productId|||…". */
    protected abstract void requestIap(String param);

    protected abstract String getPlatformMoreGameUrl();

    public abstract void registerIap();

    public abstract void unRegisterIap();

    public abstract void registerNotification();

    public abstract void extractObbFile();

    public abstract String getPlatformName();

    public abstract String getStoreName();

    /**
     * Called at the end of start(), when activityObj, the handler and the ad frame are ready.
     */
    protected abstract void onActivityCreate();

    /**
     * Forwarded from onStart(); the three hooks below follow onStop(), onPause() and onResume() in
     * the same way.
     */
    protected abstract void onActivityStart();

    protected abstract void onActivityStop();

    protected abstract void onActivityPause();

    protected abstract void onActivityResume();

    /** False while the game must not be left by the back key. */
    protected abstract boolean canExitGame();
}
