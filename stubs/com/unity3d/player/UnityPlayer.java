// Plain stand-in for Unity's UnityPlayer (the engine is not rebuilt here): it only logs the message
// that the game object would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
    }
}
