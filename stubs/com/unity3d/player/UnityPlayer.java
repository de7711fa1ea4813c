package com.unity3d.player;

/**
 * Stand-in for Unity's player, which is the host program and is not rebuilt here. It keeps the
 * one member that the plug-ins call and prints each message on its own line, as
 * gameObject.method(message), so that a run shows what Unity would receive.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unity calls that object's method; this only prints.
        System.out.println(gameObject + "." + method + "(" + message + ")");
    }
}
