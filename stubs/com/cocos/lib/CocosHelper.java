/*
 * Stand-in for the Cocos engine's helper: runOnGameThread queues work on the engine's game thread,
 * which it starts again should it have quit.
 */
package com.cocos.lib;

import android.os.Handler;
import android.os.HandlerThread;

public class CocosHelper {
    private static Handler gameThread;

    public static synchronized void runOnGameThread(Runnable runnable) {
        if (gameThread == null || !gameThread.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("GameThread");
            thread.start();
            gameThread = new Handler(thread.getLooper());
        }
        gameThread.post(runnable);
    }
}
