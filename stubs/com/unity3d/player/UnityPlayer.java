// Stand-in for Unity's player class, which the Unity engine supplies at run time and no registry
// serves. It holds only what the plug-in uses: the current activity, and UnitySendMessage, which
// prints each message as one line to standard output instead of handing it to a game object.
package com.unity3d.player;

import android.app.Activity;

public final class UnityPlayer {

    public static Activity currentActivity;

    private UnityPlayer() {
    }

    public static void UnitySendMessage(final String gameObject, final String method, final String message) {
        System.out.println(gameObject + " " + method + " " + message);
    }
}
