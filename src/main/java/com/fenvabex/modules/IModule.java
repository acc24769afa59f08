/*
 * The contract each game module implements. The lifecycle hooks mirror the Application and
 * Activity callbacks of the same names with the same arguments. Two message entries take an int
 * action type and a string parameter, and one of them returns a string.
 */
package com.fenvabex.modules;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * A part of the game (ads and so on) that follows the application and activity lifecycle and
 * receives the game's messages.
 */
public interface IModule {

    void onApplicationCreate();

    void onActivityCreate();

    void onActivityResume();

    void onActivityPause();

    void onActivityDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onTerminate();

    void onNewIntent(Intent intent);

    void onRestart();

    void onConfigurationChanged(Configuration newConfig);

    /**
     * Arguments as in Activity.onRequestPermissionsResult.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /** A message from the game, with no answer. */
    void onReceiveCppMessage(int actionType, String param);

    /** A message from the game that wants an answer. */
    String onReceiveCppMessageAndReturn(int actionType, String param);
}
