/*
 * Each test begins with MainActivity created, started and resumed, and with the WEWebView it
 * built. Cocos2dxJavascriptJavaBridge.evalString writes every script to the log under its TAG, so
 * scripts and events read what the app sent the game from ShadowLog. idle advances the main
 * looper's clock so that posted and delayed work runs.
 */
package org.cocos2dx.game.webview;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.game.activity.MainActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches MainActivity as the app starts and reads what reaches the engine's JS bridge.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OverlayTest {

    static final String PAGE = "https://game.test/page";
    /**
     * Prefix of every event script; events strips it, along with the closing two characters, to
     * reach the encoded JSON.
     */
    static final String EVENT = "cc.onWEWebViewEvent('";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WEWebView web;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // setup runs onCreate, where the overlay is built, so every test starts with one in place.
        web = activity.getWEWebView();
    }

    void open(String query) {
        web.open(PAGE + query);
        // idle(0) runs work already posted to the main looper without moving the clock.
        idle(0);
    }

    WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    /** The events sent to the game, each URL-decoded back to its JSON. */
    static List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String script : scripts()) {
            if (script.startsWith(EVENT)) {
                // For example, cc.onWEWebViewEvent('X') gives X: the substring skips the prefix
                // and drops the trailing quote and parenthesis.
                String encoded = script.substring(EVENT.length(), script.length() - 2);
                events.add(new JSONObject(URLDecoder.decode(encoded, "UTF-8")));
            }
        }
        return events;
    }

    /**
     * A fixed request for WebViewClient callbacks in which only the URL and the main-frame flag
     * vary; it is never a redirect, always has a gesture, and is a GET with no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
