/*
 * Drives the app under Robolectric. It starts the launcher activity and checks up to 40 times,
 * after 500 ms of main-looper time each (20 s in all), whether the splash started another
 * activity, and it stops early if none was started. It then builds that activity and sends each
 * start.messages entry to WJUtils, printing the new game calls, toasts and dialogs after each
 * entry.
 */
package host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import wj.utils.WJUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app the way its host does, under Robolectric. It builds the manifest's
 * launcher activity (the ad splash), lets it run out, opens the game activity the splash starts,
 * then plays the game's part (with an account handed to the sign-in stand-ins): each "id:param" of the system property start.messages goes to
 * WJUtils's entry points. It prints the app's log, each answer, and what the game was told.
 * Not a test: the plain test command does not run it (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Message ids that the game asks synchronously and that answer a string. */
    private static final List<Integer> RET_STRING = Arrays.asList(52, 102, 36, 57, 118, 136);

    private int told;
    private String lastToast;
    private android.app.Dialog lastDialog;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        LocalServices.start();
        // The run hands the sign-in stand-ins an account (WeChat stays not installed).
        com.taptap.sdk.TapLoginHelper.handAccount("start-openid", "StartPlayer");
        com.tencent.tauth.Tencent.handAccount("start-qq-openid", "StartPlayer");
        com.tapsdk.antiaddiction.AntiAddictionKit.handAccount(18);
        Application app = RuntimeEnvironment.getApplication();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        say("launcher activity: " + launcher.activityInfo.name);
        Class<? extends Activity> splashClass =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(splashClass, launch).setup().get();

        Intent next = null;
        for (int i = 0; i < 40 && next == null; i++) {
            idle(Duration.ofMillis(500));
            Button time = splash.findViewById(splash.getResources().getIdentifier("bt_time", "id",
                    "com.fenvabex.dressupworld.cn"));
            if (time != null && time.isShown()) {
                say("splash: " + time.getText());
            }
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            say("the splash opened nothing");
            return;
        }
        say("splash finished: " + splash.isFinishing() + ", opens " + next.getComponent().getClassName());

        Class<? extends Activity> gameClass =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity game = Robolectric.buildActivity(gameClass, next).setup().get();
        idle(Duration.ofMillis(500));
        say("game screen: " + game.getClass().getName() + ", over it: " + texts(game.getWindow().getDecorView()));
        idle(Duration.ofSeconds(4));
        say("after 4 s, over it: " + texts(game.getWindow().getDecorView()));
        report();

        String messages = System.getProperty("start.messages", "").trim();
        for (String m : messages.isEmpty() ? new String[0] : messages.split("\\s+")) {
            int colon = m.indexOf(':');
            // An entry without a colon, such as "52", gives id 52 and an empty param. An id that
            // is not a number throws NumberFormatException and ends the run.
            int id = Integer.parseInt(colon < 0 ? m : m.substring(0, colon));
            String param = colon < 0 ? "" : m.substring(colon + 1);
            if (RET_STRING.contains(id)) {
                say("message " + id + ":" + param + " answers " + WJUtils.callActionRetString(id, param));
            } else {
                say("message " + id + ":" + param);
                WJUtils.callAction(id, param);
            }
            settle();
            launchForResult(game);
            report();
        }
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            idle(Duration.ofMillis(300));
            // The real sleep lets threads outside the looper, such as HTTPS calls to
            // LocalServices, post their results back. Ten rounds give 3 s of looper time and 0.5 s
            // of wall time.
            Thread.sleep(50);
        }
    }

    /**
     * Plays Android's part for an activity the game started for a result (the payment): runs it
     * until it finishes, then hands its result back to the game activity.
     */
    private static void launchForResult(Activity game) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult request;
        do {
            // plain starts (request code -1), such as the splash's, are not for a result
            request = shadowOf(game).getNextStartedActivityForResult();
        } while (request != null && request.requestCode < 0);
        if (request == null) {
            return;
        }
        say("  opens " + request.intent.getComponent().getClassName());
        Activity started = Robolectric.buildActivity(Class.forName(request.intent.getComponent()
                .getClassName()).asSubclass(Activity.class), request.intent).setup().get();
        for (int i = 0; i < 10 && !started.isFinishing(); i++) {
            settle();
        }
        shadowOf(game).receiveResult(request.intent, shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
        settle();
    }

    /** Prints what the game was told since the last report, and a new toast or dialog. */
    private void report() {
        List<String> calls = GameSide.calls();
        for (; told < calls.size(); told++) {
            say("  game told: " + calls.get(told));
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            say("  toast: " + toast);
            lastToast = toast;
        }
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog) {
            lastDialog = dialog;
            if (dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                say("  dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
            } else {
                say("  dialog: " + dialog.getClass().getName());
            }
        }
    }

    private static String texts(android.view.View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.length() == 0 ? "(no text)" : sb.toString();
    }

    private static void collect(android.view.View view, StringBuilder sb) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            sb.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    private static void idle(Duration duration) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(duration);
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
