/*
 * Drives AppActivity under Robolectric and checks what the game screen shows and how messages sent
 * through WJUtils's static entry points reach the bridge behind it. Most tests build the activity,
 * then move the main looper's virtual clock with idle so that posted messages and delayed splash
 * removal run. Results are read from view text, log lines under the tag "fenvabex", recorded Umeng
 * calls, or whether the process was killed. callAction messages only take effect once the looper
 * runs, while callActionRetString answers at once.
 */
package com.fenvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.AdsUtils;
import com.fenvabex.utils.AppHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import wj.utils.WJUtils;

/** The game screen, and messages from the game through WJUtils's entry points. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * Runs every main-looper task that comes due within ms of virtual time; nothing posted or
     * delayed runs until this is called.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Flattens the view tree depth-first into each TextView's text followed by '|', so a search
     * for "|T|" finds a TextView whose whole text is T, provided some text came before it.
     */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        }
        // The guard tests instanceof on every pass, so a plain View adds only its own text, and a
        // group's children are visited in index order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * Searches only messages logged under the "fenvabex" tag, matching by substring, so extra text
     * around the message still counts.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("fenvabex")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The ad frame lies over the game; the splash shows the notice and code, then goes. */
    @Test
    public void gameScreenOpensWithSplashOverTheAdFrame() {
        // setup() takes the activity through create, start, post-create and resume, so everything
        // the screen does on opening has already run.
        AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        ViewGroup content = a.findViewById(android.R.id.content);
        assertSame(a, ModuleProvider.get().getActivity());
        assertSame(a.getLayout(), AdsUtils.getSDKViewFrame());
        assertSame(content, a.getLayout().getParent());
        String shown = texts(content);
        // Right after setup the splash is up, showing the notice and a TextView whose whole text
        // is the code.
        assertTrue(shown, shown.contains("适度游戏益脑，沉迷游戏伤身") && shown.contains("|YOUR_GAME_CODE|"));
        // The splash is still there at 2.9 s of virtual time and gone by 3.1 s, so its removal
        // falls between the two idles.
        idle(2900);
        assertTrue(texts(content).contains("YOUR_GAME_CODE"));
        idle(200);
        assertFalse(texts(content).contains("YOUR_GAME_CODE"));
        assertFalse(texts(content).contains("健康"));
        // The ad frame stays in the content view after the splash is removed.
        assertSame(content, a.getLayout().getParent());
    }

    /** A launcher copy on top of the running task finishes at once, starts no bridge and kills nothing. */
    @Test
    public void secondLauncherCopyFinishesAtOnce() {
        WJUtils running = WJUtils.getInstance();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class, launcher);
        // Marks the activity as not the task root, which is the case a second launcher start on a
        // running task hits.
        shadowOf(c.get()).setIsTaskRoot(false);
        c.setup();
        assertTrue(c.get().isFinishing());
        // The WJUtils instance is unchanged, so no new bridge was made.
        assertSame(running, WJUtils.getInstance());
        c.pause().stop().destroy(); // no bridge to forward to
        // Unlike the real game screen in destroyTearsTheBridgeDown, destroying this copy does not
        // kill the process.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** MyApplication: activities named to AppHelper start without a navigation bar; others keep it. */
    @Test
    public void namedActivitiesStartWithoutNavigationBar() {
        // ListActivity is registered by class name; the plain Activity is not, so it serves as the
        // comparison.
        AppHelper.addNeedHideNavigationBarClass(ListActivity.class.getName());
        View named = Robolectric.buildActivity(ListActivity.class).setup().get().getWindow().getDecorView();
        View other = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView();
        assertTrue((named.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertEquals(0, other.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /** Records what the game screen tells Umeng. */
    @Implements(MobclickAgent.class)
    public static class UmengSpy {
        /**
         * Holds call names in the order they arrive; the list is static because the shadowed
         * methods are static.
         */
        static final List<String> CALLS = new ArrayList<>();

        /**
         * Replaces MobclickAgent.onResume while this shadow is active, so only the name is
         * recorded and no Umeng work runs.
         */
        @Implementation
        protected static void onResume(android.content.Context c) {
            CALLS.add("onResume");
        }

        @Implementation
        protected static void onPause(android.content.Context c) {
            CALLS.add("onPause");
        }
    }

    /** Pause and resume reach WJUtilsTap, which reports them to Umeng once it is set up. */
    @Test
    @Config(shadows = UmengSpy.class, instrumentedPackages = "com.umeng.analytics")
    public void lifecycleReachesWJUtilsTap() {
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(UmengSpy.CALLS.isEmpty()); // Umeng not set up: nothing reported
        // Umeng's init flag is set only around the pause and resume cycle, and the finally clears
        // it again so later tests see Umeng not set up.
        UMConfigure.isInit = true;
        try {
            c.pause().stop().start().resume();
        } finally {
            UMConfigure.isInit = false;
        }
        // Exactly one pause and one resume are recorded, because the resume during setup happened
        // while the flag was still false.
        assertEquals(List.of("onPause", "onResume"), UmengSpy.CALLS);
    }

    /** The game can be left by the back key (WJUtilsTap.canExitGame). */
    @Test
    public void backPressLeavesTheGame() {
        AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The synchronous back-press query answers "0", and the activity's own back press then
        // finishes it.
        assertEquals("0", WJUtils.onBackPressed());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** Destroy tears the bridge down; messages still queued or sent later go nowhere. */
    @Test
    public void destroyTearsTheBridgeDown() {
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).setup();
        // Queued before destroy; the idle after destroy gives it a chance to run, and the log
        // check shows it never does.
        WJUtils.callAction(10004, "7");
        c.pause().stop().destroy();
        idle(10);
        assertFalse(logged("loginType =  7"));
        // After destroy a synchronous message gives null, and the module provider no longer holds
        // the activity.
        assertNull(WJUtils.callActionRetString(136, ""));
        assertNull(ModuleProvider.get().getActivity());
        // Destroying the real game screen kills its own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // A message sent after teardown is logged as dropped instead of being handled.
        WJUtils.callAction(10004, "8");
        idle(10);
        assertTrue(logged("callAction 10004 dropped"));
    }

    /** A posted message runs later on the main thread in WJUtilsTap; an unknown id is reported unhandled. */
    @Test
    public void postedMessageReachesOnHandleMessage() {
        Robolectric.buildActivity(AppActivity.class).setup();
        WJUtils.callAction(10004, "7");
        WJUtils.callAction(7777, "x");
        // Posting returns before the message is handled, so the log line appears only after the
        // looper runs.
        assertFalse(logged("login type error params = 7"));
        idle(10);
        assertTrue(logged("login type error params = 7"));
        // An id with no handler is logged with its id and param; 10004 has a handler, so it never
        // shows as unhandled.
        assertTrue(logged("unhandled message 7777 param=x"));
        assertFalse(logged("unhandled message 10004"));
    }

    /** A synchronous message answers at once; one nobody answers gives null. */
    @Test
    public void synchronousMessageAnswers() {
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals("Y", WJUtils.callActionRetString(136, ""));
        // An id nobody answers gives null rather than an empty string.
        assertNull(WJUtils.callActionRetString(9999, ""));
    }
}
