/*
 * Exercises the WEWebView overlay in a launched MainActivity through the WebViewClient and
 * WebChromeClient it installs, as Robolectric's shadow WebView exposes them. It checks the
 * overlay's views, loaded URLs, started intents and the scripts sent to the game. Query parameters
 * on the opened page, such as menuflag, enablecustomview and bridgescheme, switch behaviour on.
 * Answers and Hidden record how the overlay settles a file request or a fullscreen view.
 */
package org.cocos2dx.game.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class WEWebViewTest extends OverlayTest {

    /** Stands in for WebView's answer slot: keeps what each file request was answered with. */
    static class Answers implements ValueCallback<Uri[]> {
        /**
         * Answers are kept in order, so a test sees both how many arrived and that a settled
         * request got null.
         */
        final List<Uri[]> values = new ArrayList<>();

        @Override
        public void onReceiveValue(Uri[] value) {
            values.add(value);
        }
    }

    static class Hidden implements WebChromeClient.CustomViewCallback {
        /**
         * Counts onCustomViewHidden calls; one call means the overlay ended or refused that
         * fullscreen view.
         */
        int calls;

        @Override
        public void onCustomViewHidden() {
            calls++;
        }
    }

    /**
     * Builds chooser params that ask for multiple files of the given MIME types; createIntent
     * gives null, and the tests expect the overlay's own GET_CONTENT intent instead.
     */
    static WebChromeClient.FileChooserParams accepting(String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    WebChromeClient chrome() {
        return shadowOf(web).getWebChromeClient();
    }

    @Test
    public void startBuildsTheHiddenOverlay() {
        FrameLayout frame = activity.getFrameLayout();
        assertNotNull(web);
        // Launch alone builds the overlay: the frame is the content view's first child and holds
        // the WebView, float menu and progress bar, all GONE until a page is opened.
        assertSame(frame, ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(frame, web.getParent());
        assertSame(frame, WEWebView.getFloatMenu(web).getParent());
        assertSame(frame, WEWebView.getProgressBar(web).getParent());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.GONE, WEWebView.getFloatMenu(web).getVisibility());
        assertEquals(View.GONE, WEWebView.getProgressBar(web).getVisibility());
    }

    @Test
    public void openShowsTheViewAndLoadsTheUrl() {
        // An empty URL is ignored, and the overlay stays hidden.
        web.open("");
        assertEquals(View.GONE, web.getVisibility());

        open("?donut=1&menuflag=2");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, WEWebView.getProgressBar(web).getVisibility());
        assertEquals(View.VISIBLE, WEWebView.getFloatMenu(web).getVisibility());
        assertEquals(PAGE + "?donut=1&menuflag=2", shadowOf(web).getLastLoadedUrl());

        // While a page is shown, a second open is ignored, and the last loaded URL stays the first
        // one.
        web.open("https://game.test/other");
        assertEquals(PAGE + "?donut=1&menuflag=2", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void closeSettlesPendingRequestsAndHides() {
        open("?menuflag=3&enablecustomview=1");
        Answers answers = new Answers();
        chrome().onShowFileChooser(web, answers, accepting("image/*"));
        Hidden video = new Hidden();
        chrome().onShowCustomView(new View(activity), video);

        // Closing settles everything pending: the file request gets null once, the fullscreen view
        // is hidden once and its container dropped, and then the page and menu go GONE.
        web.close();

        assertEquals(1, answers.values.size());
        assertNull(answers.values.get(0));
        assertEquals(1, video.calls);
        assertNull(WEWebView.getFullscreenContainer(web));
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.GONE, WEWebView.getFloatMenu(web).getVisibility());
    }

    @Test
    public void pageEventsReachTheGame() throws Exception {
        client().onPageStarted(web, PAGE, null);
        // With no page opened, a page start sends nothing.
        assertTrue("no page yet, no event", scripts().isEmpty());

        open("?donut=1");
        client().onPageStarted(web, PAGE + "?donut=1", null);
        // A finish for another URL, such as after a redirect, sends no loaded event; only the
        // finish for the opened URL does, and the bar is GONE once that has happened.
        client().onPageFinished(web, "https://game.test/redirected");
        client().onPageFinished(web, PAGE + "?donut=1");
        assertEquals(View.GONE, WEWebView.getProgressBar(web).getVisibility());
        client().onReceivedError(web, request(PAGE + "?donut=1", true), new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        client().onReceivedError(web, request("https://game.test/a.png", false), new WebResourceError() {
            public int getErrorCode() { return -1; }
            public CharSequence getDescription() { return "subresource"; }
        });
        client().onReceivedHttpError(web, request("https://game.test/b.js", false),
                new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        client().onReceivedHttpError(web, request(PAGE + "?donut=1", true),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));

        List<JSONObject> events = events();
        // Four events reach the game. The sub-resource error and the HTTP 500 on a script are
        // dropped, so only main-frame failures are reported. An HTTP error carries its status as
        // code and its reason phrase as msg.
        assertEquals(4, events.size());
        assertEquals("loading", events.get(0).getString("type"));
        assertEquals(PAGE + "?donut=1", events.get(0).getString("url"));
        assertEquals("loaded", events.get(1).getString("type"));
        assertEquals(PAGE + "?donut=1", events.get(1).getString("url"));
        JSONObject error = events.get(2);
        assertEquals("error", error.getString("type"));
        assertEquals(-2, error.getInt("code"));
        assertEquals("net::ERR_NAME_NOT_RESOLVED", error.getString("msg"));
        assertEquals(PAGE + "?donut=1", error.getString("url"));
        JSONObject http = events.get(3);
        assertEquals("error", http.getString("type"));
        assertEquals(404, http.getInt("code"));
        assertEquals("Not Found", http.getString("msg"));
        assertEquals(PAGE + "?donut=1", http.getString("url"));
    }

    @Test
    public void oldFormErrorReportsOnlyForTheCurrentPage() throws Exception {
        open("");
        // The older callback has no main-frame flag, so only an error whose failing URL equals the
        // opened page is reported, and the frame URL's error is dropped.
        client().onReceivedError(web, -6, "refused", "https://game.test/frame");
        client().onReceivedError(web, -6, "refused", PAGE);

        List<JSONObject> events = events();
        assertEquals(1, events.size());
        assertEquals(-6, events.get(0).getInt("code"));
        assertEquals("refused", events.get(0).getString("msg"));
    }

    @Test
    public void bridgeSchemeUrlsBecomeEscapedMessages() {
        open("?bridgescheme=game://");
        // The Java literal holds it's\ok with a single backslash.
        String url = "game://say?text=it's\\ok";

        // The URL starts with the bridgescheme prefix, so it is consumed and passed as a
        // cc.onWEWebViewMessage string with the quote and the backslash each escaped by a
        // backslash, and the page does not navigate.
        assertTrue(client().shouldOverrideUrlLoading(web, request(url, true)));

        assertEquals(List.of("cc.onWEWebViewMessage('game://say?text=it\\'s\\\\ok')"), scripts());
        assertEquals(PAGE + "?bridgescheme=game://", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksAreRoutedByScheme() {
        open("");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName dialer = new ComponentName("test.dialer", "test.dialer.Dial");
        IntentFilter tel = new IntentFilter(Intent.ACTION_VIEW);
        tel.addCategory(Intent.CATEGORY_DEFAULT);
        tel.addDataScheme("tel");
        packages.addActivityIfNotPresent(dialer);
        packages.addIntentFilterForActivity(dialer, tel);
        ComponentName shop = new ComponentName("test.shop", "test.shop.Open");
        IntentFilter browsable = new IntentFilter(Intent.ACTION_VIEW);
        browsable.addCategory(Intent.CATEGORY_DEFAULT);
        browsable.addCategory(Intent.CATEGORY_BROWSABLE);
        browsable.addDataScheme("shop");
        packages.addActivityIfNotPresent(shop);
        packages.addIntentFilterForActivity(shop, browsable);
        ShadowActivity started = shadowOf(activity);

        // An http link stays in the WebView whatever the case of its scheme: false lets it load,
        // and nothing is started.
        assertFalse(client().shouldOverrideUrlLoading(web, request("Https://game.test/next", true)));
        assertNull(started.getNextStartedActivity());

        // tel goes to the system as an ACTION_VIEW intent with the URL as data, answered here by
        // the dialer registered above.
        assertTrue(client().shouldOverrideUrlLoading(web, request("tel:123", true)));
        Intent call = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:123", call.getDataString());

        assertTrue(client().shouldOverrideUrlLoading(web, request(
                "intent://item/7#Intent;scheme=shop;component=test.other/.Hidden;end", true)));
        Intent app = started.getNextStartedActivity();
        assertEquals("shop://item/7", app.getDataString());
        assertNull(app.getComponent());
        assertNull(app.getSelector());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A scheme that no installed app handles is still consumed, but no activity starts.
        assertTrue(client().shouldOverrideUrlLoading(web, request("nothing://here", true)));
        assertNull(started.getNextStartedActivity());
    }

    @Test
    public void fileRequestsAreAnsweredThroughTheActivity() {
        open("");
        ShadowActivity shadow = shadowOf(activity);
        Answers first = new Answers();
        Answers second = new Answers();
        chrome().onShowFileChooser(web, first, accepting("image/*"));
        shadow.getNextStartedActivityForResult();

        // A new request while one is pending first answers the old one with null, so each request
        // is answered once.
        assertTrue(chrome().onShowFileChooser(web, second, accepting("image/*", "video/*")));
        assertEquals(1, first.values.size());
        assertNull(first.values.get(0));
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        // The chooser is started for result with request code 1300 and wraps a GET_CONTENT intent
        // that allows several picks and carries the accept types as EXTRA_MIME_TYPES.
        assertEquals(1300, chooser.requestCode);
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertArrayEquals(new String[]{"image/*", "video/*"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        Intent picks = new Intent();
        ClipData clip = ClipData.newRawUri(null, Uri.parse("content://files/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://files/2")));
        picks.setClipData(clip);
        // Several picks arrive as ClipData, and every item's URI is handed to the second request
        // in order.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, picks);
        assertArrayEquals(new Uri[]{Uri.parse("content://files/1"), Uri.parse("content://files/2")},
                second.values.get(0));

        Answers third = new Answers();
        chrome().onShowFileChooser(web, third, accepting(""));
        chooser = shadow.getNextStartedActivityForResult();
        assertEquals("*/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadow.receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, third.values.size());
        assertNull(third.values.get(0));
    }

    @Test
    public void fullscreenVideoIsShownOnlyWhenEnabled() {
        open("?enablecustomview=1&menuflag=1");
        Hidden video = new Hidden();
        chrome().onShowCustomView(new View(activity), video);
        FrameLayout container = WEWebView.getFullscreenContainer(web);
        FrameLayout frame = activity.getFrameLayout();
        // With enablecustomview=1 the video goes into a container added to the frame with an
        // opaque black background. The page turns INVISIBLE rather than GONE, and the float menu
        // is moved to the frame's last child so it is drawn above the container.
        assertSame(frame, container.getParent());
        assertEquals(0xFF000000, ((ColorDrawable) container.getBackground()).getColor());
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertSame(WEWebView.getFloatMenu(web), frame.getChildAt(frame.getChildCount() - 1));

        Hidden second = new Hidden();
        chrome().onShowCustomView(new View(activity), second);
        // Only one fullscreen view is shown at a time: a second one is refused at once through its
        // own callback, while the first stays.
        assertEquals(1, second.calls);

        // Back leaves fullscreen first: the view's callback fires once, the container is detached,
        // and the page shows again.
        activity.onBackPressed();
        assertEquals(1, video.calls);
        assertNull(container.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());

        web.close();
        // Flags come from the opened URL, so after reopening without enablecustomview the view is
        // refused and no container is made.
        open("");
        Hidden refused = new Hidden();
        chrome().onShowCustomView(new View(activity), refused);
        assertEquals(1, refused.calls);
        assertNull(WEWebView.getFullscreenContainer(web));
    }

    @Test
    public void backAsksTwiceThenSendsBeforeClose() throws Exception {
        open("");
        // The first back press only shows the toast. The second, with no delay in between, sends
        // beforeclose yet does not finish the activity.
        activity.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertTrue(events().isEmpty());

        activity.onBackPressed();
        assertEquals("beforeclose", events().get(0).getString("type"));
        assertFalse(activity.isFinishing());

        web.close();
        // Once the overlay is closed, it declines the back press, and the default finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opacityAppliesToViewAndMenu() {
        // One setOpacity call sets the same alpha on the page and its float menu.
        web.setOpacity(0.5f);
        assertEquals(0.5f, web.getAlpha(), 0f);
        assertEquals(0.5f, WEWebView.getFloatMenu(web).getAlpha(), 0f);
    }

    @Test
    public void renderProcessGoneTearsDownForAFreshOverlay() {
        open("?menuflag=3");
        boolean kept = client().onRenderProcessGone(web, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        });
        // Returning true tells WebView the loss is handled, so the app process is not killed, and
        // the overlay is still registered right after.
        assertTrue(kept);
        assertSame(web, activity.getWEWebView());

        // Teardown is posted, so only after idle(0) is the overlay unregistered and all three of
        // its views removed from the frame.
        idle(0);
        assertNull(activity.getWEWebView());
        assertEquals(0, activity.getFrameLayout().getChildCount());

        // A fresh overlay can then be built on the same activity, adding its three views again.
        WEWebView.createWEWebView(activity);
        assertNotNull(activity.getWEWebView());
        assertNotSame(web, activity.getWEWebView());
        assertEquals(3, activity.getFrameLayout().getChildCount());

        // Destroying the activity through its lifecycle also unregisters the overlay and empties
        // the frame.
        controller.pause().stop().destroy();
        assertNull(activity.getWEWebView());
        assertEquals(0, activity.getFrameLayout().getChildCount());
    }
}
