/*
 * Starts the game activity and detects whether the Unity player class is present, caching that
 * answer for the life of the process.
 */
package com.fenvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenvabex.AppActivity;

/**
 * The game around the Java side.
 */
public class GameUtils {

    private static final String UNITY_PLAYER = "com.unity3d.player.UnityPlayer";

    private static Boolean unityGame;

    private GameUtils() {
    }

    /** Opens the game activity. */
    public static void startAppActivity(Context context) {
        Intent intent = new Intent(context, AppActivity.class);
        // Starting an activity from a non-Activity context, such as the application, needs
        // NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** True when the game is a Unity game, that is, when the Unity player class loads. */
    public static boolean isUnityGame() {
        if (unityGame == null) {
            boolean found;
            try {
                // With initialize set to false, the class is loaded without running its static
                // initialisers. LinkageError also covers a class that is present but cannot be
                // linked.
                Class.forName(UNITY_PLAYER, false, GameUtils.class.getClassLoader());
                found = true;
            } catch (ClassNotFoundException | LinkageError e) {
                found = false;
            }
            // The answer is cached after the first check, so later calls skip the class lookup.
            unityGame = found;
        }
        return unityGame;
    }
}
