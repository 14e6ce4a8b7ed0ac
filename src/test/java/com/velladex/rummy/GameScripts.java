package com.velladex.rummy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Reads the scripts that the Cocos stand-in was asked to evaluate, from its log. */
final class GameScripts {
    static List<String> evaluated() {
        return ShadowLog.getLogsForTag("CocosJavascriptJavaBridge").stream()
                .map(item -> item.msg.substring("evalString: ".length())).collect(Collectors.toList());
    }

    /** Waits up to 5 s, running the main looper, until the condition holds. */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out; scripts: " + evaluated());
    }

    static void awaitScript(String script) {
        await(() -> evaluated().contains(script));
    }
}
