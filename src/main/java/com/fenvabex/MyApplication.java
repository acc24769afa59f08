/*
 * Sets up the app in every process that starts: the module provider gets the Application, the
 * promotion SDK initialises, and a lifecycle callback hides the navigation bar of chosen
 * activities. The process name is then compared with the package name, and only the main process
 * goes on to onCreateOnlyInMainProcess, which subclasses override.
 */
package com.fenvabex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import com.fenvabex.libpromo.PromoteSDK;
import com.fenvabex.libpromo.utils.PromoteUtils;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.AppHelper;

/**
 * The application base: sets up the process-wide parts, then runs the main-process setup
 * ({@link #onCreateOnlyInMainProcess()}) only in the main process.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Android runs Application.onCreate once in each of the app's processes, so these three
        // steps run in service processes too.
        ModuleProvider.get().setApplication(this);
        PromoteSDK.init(this);
        registerActivityLifecycleCallbacks(new NavigationBarHider());
        if (isMainProcess()) {
            onCreateOnlyInMainProcess();
        }
    }

    /** Setup that belongs to the main process only (not to SDK service processes). */
    public void onCreateOnlyInMainProcess() {
    }

    /** True when this process is the app's main process (its name is the package name). */
    protected boolean isMainProcess() {
        String name = null;
        // From API 28 the name comes straight from Application.getProcessName; older releases scan
        // the running processes for the entry whose pid is this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        } else {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (info.pid == Process.myPid()) {
                        name = info.processName;
                    }
                }
            }
        }
        // An unknown name counts as the main process, so main-only setup still runs; a process
        // named like "<package>:push" differs from the package name and gives false.
        return name == null || getPackageName().equals(name);
    }

    /** Hides the navigation bar of the activities named to AppHelper when they are created or resumed. */
    private static final class NavigationBarHider implements ActivityLifecycleCallbacks {

        private static void hideIfNamed(Activity activity) {
            // AppHelper is asked with the fully qualified class name that getName returns.
            if (AppHelper.isNeedHideNavigationBarClass(activity.getClass().getName())) {
                PromoteUtils.hideWindowNavigationBar(activity.getWindow());
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            hideIfNamed(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Applied again on every resume, so the bar is hidden again whenever the activity
            // comes back to the front.
            hideIfNamed(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
