// Stand-in for the game engine's Cocos2dxHelper, which is not part of this project: only the
// member that the app calls. There is no GL thread here, so the task runs at once.
package org.cocos2dx.lib;

public class Cocos2dxHelper {

    public static void runOnGLThread(Runnable runnable) {
        // The engine's runOnGLThread queues the task for its GL thread, so there it runs later,
        // not before return.
        runnable.run();
    }
}
