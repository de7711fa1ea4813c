package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity, the activity that hosts the plug-ins. It is empty: Unity
 * itself is not rebuilt here.
 */
public class UnityPlayerActivity extends Activity {
}
