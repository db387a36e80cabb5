// Stand-in for the Unity engine's activity, which is not rebuilt here: a Unity build brings the
// real one. It is a plain Activity and holds nothing more; the plug-in's jar leaves it out.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
