/*
 * Shows short toasts with the application context. The work runs directly when the caller is on
 * the main thread and is posted there from any other thread; the resource form resolves its text
 * first and then hands on to the string form.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fenvabex.modules.ModuleProvider;

/**
 * Short toasts from any thread; they are shown on the main thread.
 */
public class ToastUtils {

    private ToastUtils() {
    }

    public static void show(final String text) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The context is looked up when the runnable runs, so a missing application skips
                // the toast without an error.
                Context context = ModuleProvider.get().getApplication();
                if (context != null) {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void show(final int resId) {
        // The string is resolved on the caller's thread before anything is posted.
        Context context = ModuleProvider.get().getApplication();
        if (context != null) {
            show(context.getString(resId));
        }
    }

    private static void runOnMain(Runnable r) {
        // Comparing loopers tells whether the caller is already on the main thread; if so, the
        // toast shows at once without a post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
