/*
 * Two process-wide slots behind one eager singleton: the application is kept strongly and the
 * activity only weakly. Both fields are volatile, so a value set on the main thread is visible to
 * readers on other threads.
 */
package com.fenvabex.modules;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;

/**
 * Process-wide holder of the application (set by MyApplication) and of the current game activity
 * (set by WJUtils.start), for modules that are built without a context.
 */
public class ModuleProvider {

    private static final ModuleProvider INSTANCE = new ModuleProvider();

    private volatile Application application;
    /**
     * Starts as an empty reference, so getActivity returns null rather than failing before
     * setActivity; because it is weak, it does not keep a finished activity alive.
     */
    private volatile WeakReference<Activity> activity = new WeakReference<>(null);

    private ModuleProvider() {
    }

    public static ModuleProvider get() {
        return INSTANCE;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    /** The current game activity, or null when none has started (or it is gone). */
    public Activity getActivity() {
        return activity.get();
    }

    public void setActivity(Activity activity) {
        // Passing null clears the slot.
        this.activity = new WeakReference<>(activity);
    }
}
