/*
 * Sends script text from Java to the game engine's JS bridge, handing the evaluation to the
 * engine's GL thread instead of running it on the calling thread.
 */
package org.cocos2dx.game.util;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * Calls into the game engine's script.
 */
public class NativeUtil {

    /**
     * Runs the script in the engine's JS context; the engine wants it on its GL thread.
     */
    public static void callJs(final String script) {
        Cocos2dxHelper.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(script));
    }
}
