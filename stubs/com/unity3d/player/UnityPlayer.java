package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, the host that loads this plug-in. It holds the activity Unity runs
 * in and, instead of calling a GameObject's method, writes each message to the Android log under
 * the tag "UnityPlayer" as "gameObject methodName message".
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Logs at once; Unity delivers later, on its main thread.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + " " + methodName + " " + message);
    }
}
