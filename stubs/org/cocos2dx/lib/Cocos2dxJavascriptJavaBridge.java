// Stand-in for the game engine's JS bridge, which is not part of this project: only the member
// that the app calls. There is no script engine here, so the script is written to the log.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static final String TAG = "Cocos2dxJsBridge";

    /**
     * The engine's evalString is a native call that runs the script and returns an int; this one
     * returns nothing and only logs.
     */
    public static void evalString(String script) {
        Log.d(TAG, script);
    }
}
