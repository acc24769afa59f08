/*
 * Builder that collects a file and a callback, then start() either calls back at once or opens the
 * install-unknown-apps settings page and checks again the next time any of the app's activities
 * resumes. The state lives in the builder object and in a one-shot lifecycle watcher registered on
 * the application. install(), file() and onGranted() must be called before start(); without
 * install(), start() simply calls back.
 */
package com.fenvabex.utils.permission;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.fenvabex.utils.LogUtils;

import java.io.File;

/**
 * Asks for a permission, then calls back once it is granted:
 * {@code PermissionUtils.with(ctx).install().file(apk).onGranted(f -> ...).start()}.
 * <p>
 * {@link #install()} asks for the right to install unknown apps: start() opens the system page
 * for this package (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), and when one of the app's
 * activities resumes afterwards, it checks again and calls back if the user allowed it. If the
 * user did not, nothing is called. Below Android 8.0, or when already allowed, it calls back at once.
 */
public class PermissionUtils {

    /** Called with the file given to {@link #file(File)}. */
    public interface OnGrantedListener {
        void onGranted(File file);
    }

    /**
     * Used for the package name, the PackageManager and the application, and to launch the
     * settings page.
     */
    private final Context context;
    /**
     * False by default, so start() calls back without asking.
     */
    private boolean install;
    private File file;
    private OnGrantedListener onGranted;

    private PermissionUtils(Context context) {
        this.context = context;
    }

    public static PermissionUtils with(Context context) {
        return new PermissionUtils(context);
    }

    /** Ask for the right to install unknown apps (REQUEST_INSTALL_PACKAGES). */
    public PermissionUtils install() {
        install = true;
        return this;
    }

    /** The file handed to the callback, e.g. the APK to install. */
    public PermissionUtils file(File file) {
        this.file = file;
        return this;
    }

    public PermissionUtils onGranted(OnGrantedListener listener) {
        this.onGranted = listener;
        return this;
    }

    public void start() {
        // There is nothing to ask for, either because install() was not called or because the
        // right is already held. The callback then runs synchronously on the caller's thread.
        if (!install || isInstallGranted()) {
            granted();
            return;
        }
        final Application app = (Application) context.getApplicationContext();
        // The watcher is registered before settings opens so the return to the app is not missed.
        // The cast requires getApplicationContext to return an Application.
        Application.ActivityLifecycleCallbacks watcher = new ResumeWatcher(app);
        app.registerActivityLifecycleCallbacks(watcher);
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets a context that is not an Activity open the page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no page to open there is no return to wait for, so the watcher is removed and
            // no callback follows.
            app.unregisterActivityLifecycleCallbacks(watcher);
            LogUtils.E("no settings page for installing unknown apps: " + e);
        }
    }

    private boolean isInstallGranted() {
        // Below Android 8.0 there is no per-app check, so the right counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || context.getPackageManager().canRequestPackageInstalls();
    }

    private void granted() {
        if (onGranted != null) {
            onGranted.onGranted(file);
        }
    }

    /** Rechecks once, when the user comes back from the settings page. */
    private final class ResumeWatcher implements Application.ActivityLifecycleCallbacks {
        private final Application app;

        ResumeWatcher(Application app) {
            this.app = app;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The watcher is removed before the check, so a refusal is final for this start();
            // asking again needs a new start().
            app.unregisterActivityLifecycleCallbacks(this);
            if (isInstallGranted()) {
                granted();
            } else {
                LogUtils.W("installing unknown apps was not allowed");
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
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
