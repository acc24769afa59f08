/*
 * Application subclass whose two overrides only delegate to MyApplication, so all startup behavior
 * comes from that base class.
 */
package com.fenvabex.fflibrarytaptap;

import android.content.Context;

import com.fenvabex.MyApplication;

public class TapApplication extends MyApplication {

    @Override
    public void onCreateOnlyInMainProcess() {
        super.onCreateOnlyInMainProcess();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
