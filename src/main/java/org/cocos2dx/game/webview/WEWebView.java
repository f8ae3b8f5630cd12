/*
 * Runs one reusable web overlay above the game, placed in the main activity's frame layout by
 * createWEWebView. After that, open shows it and close hides it, instead of building a new one
 * each time. Query parameters on each opened URL turn on per-session features: the loading
 * spinner, the floating menu, fullscreen custom views and a URL prefix that is passed to script as
 * messages. ViewClient turns page lifecycle and errors into JSON events sent through
 * NativeUtil.callJs. ChromeClient handles file pickers and fullscreen views. The activity must
 * forward onActivityResult and back presses here so pending callbacks and fullscreen state are
 * settled.
 */
package org.cocos2dx.game.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.id4sky99.ntsky99ct3.v2.R;

import java.net.URLEncoder;

import org.cocos2dx.game.activity.MainActivity;
import org.cocos2dx.game.util.AppUtil;
import org.cocos2dx.game.util.NativeUtil;
import org.cocos2dx.game.webview.view.FloatMenu;
import org.json.JSONObject;

public class WEWebView extends WebView {

    private static final String TAG = "WEWebView";
    /**
     * Query-parameter names that processParams recognises; any other parameter in the opened URL
     * is ignored.
     */
    private static final String KEY_PARAM_DONUT = "donut";
    private static final String KEY_PARAM_MENUFLAG = "menuflag";
    private static final String KEY_PARAM_ENABLECUSTOMVIEW = "enablecustomview";
    private static final String KEY_PARAM_BRIDGESCHEME = "bridgescheme";
    /**
     * Loaded whenever the view is hidden, so no trace of the last page remains. Its data: URL also
     * makes handleEvent stay silent.
     */
    private static final String TRANSPARENT_HTML = "<html><head><style>body{background:transparent;margin:0;padding:0;}</style></head><body></body></html>";
    /**
     * Milliseconds allowed between two back presses. For example, presses at 0 and 1500 ms send
     * beforeclose, while presses at 0 and 2500 ms only show the toast twice.
     */
    private static final int BACK_PRESS_INTERVAL = 2000;
    /**
     * onActivityResult ignores any result whose request code differs from this, so the activity
     * must pass it through unchanged.
     */
    private static final int REQUEST_CODE_FILE_CHOOSER = 1300;
    private MainActivity mMainActivity;
    private FloatMenu mFloatMenu = null;
    private ProgressBar mProgressBar = null;
    private String mDonut = ""; // 加载进度条显示标志
    private int mMenuFlag = 0; // 悬浮菜单标志
    private String mEnableCustomView = ""; // 是否允许全屏支持
    private String mBridgeScheme = ""; // 桥接方案
    private long mBackPressedTime = 0;
    /**
     * Pending answer for the page's file input. It is cleared after it receives a value, either in
     * onActivityResult or in cancelFilePathCallback, so it is answered once.
     */
    private ValueCallback<Uri[]> mFilePathCallback = null;
    /**
     * A non-null custom view is the sole marker of fullscreen mode; isInFullscreen checks only
     * this field.
     */
    private View mCustomView = null;
    private WebChromeClient.CustomViewCallback mCustomViewCallback = null;
    private FrameLayout mFullscreenContainer = null;
    /**
     * Set at the start of destroy so a second call returns at once, and so exitFullscreen does not
     * make the view visible again during teardown.
     */
    private boolean mIsDestroying = false;

    /**
     * floatMenu must not be null, because init registers a listener on it before any check.
     */
    public WEWebView(@NonNull MainActivity mainActivity, FloatMenu floatMenu) {
        super(mainActivity);
        mMainActivity = mainActivity;
        init(floatMenu);
    }

    /**
     * The menu's close action does not hide the view. It only reports beforeclose to script and
     * collapses the menu, leaving the actual close to whoever handles that event.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init(FloatMenu floatMenu) {
        mFloatMenu = floatMenu;
        mFloatMenu.setOnMenuActionListener(new FloatMenu.OnMenuActionListener() {
            @Override
            public void onClose() {
                handleBeforeClose();
                collapseFloatMenu();
            }

            @Override
            public void onRefresh() {
                reload();
                collapseFloatMenu();
            }
        });
        // The transparent background lets the game show through until a page paints over it.
        setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // File and content URLs are not loadable, and mixed content is blocked below.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        // Lets page media start without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // A fixed 100 percent text zoom keeps page layout independent of the system font scale.
        webSettings.setTextZoom(100);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        setWebChromeClient(new ChromeClient());
        setWebViewClient(new ViewClient());
    }

    /**
     * Copies the recognised parameters into fields; a parameter that is present with no value
     * becomes "" (or 0 for the menu flag). For example, "?donut=1&menuflag=3" gives mDonut "1" and
     * mMenuFlag 3. getQueryParameterNames throws for non-hierarchical URIs such as "mailto:x", and
     * the outer catch then leaves every field at its reset value.
     */
    private void processParams(Uri uri) {
        try {
            for (String param : uri.getQueryParameterNames()) {

                switch (param) {
                    case KEY_PARAM_DONUT:
                        String donutValue = uri.getQueryParameter(param);
                        mDonut = donutValue != null ? donutValue : "";
                        break;

                    case KEY_PARAM_MENUFLAG: {
                        String menuFlagValue = uri.getQueryParameter(param);
                        try {
                            // A non-numeric value such as "abc" throws here and is swallowed, so
                            // the flag keeps its earlier value, which is 0 after resetParams.
                            mMenuFlag = Integer.parseInt(menuFlagValue != null ? menuFlagValue : "0");
                        } catch (Exception ignored) {
                        }
                    }
                    break;

                    case KEY_PARAM_ENABLECUSTOMVIEW:
                        String enableCustomViewValue = uri.getQueryParameter(param);
                        mEnableCustomView = enableCustomViewValue != null ? enableCustomViewValue : "";
                        break;

                    case KEY_PARAM_BRIDGESCHEME:
                        String bridgeSchemeValue = uri.getQueryParameter(param);
                        mBridgeScheme = bridgeSchemeValue != null ? bridgeSchemeValue : "";
                        break;

                    default:
                        break;
                }
            }

        } catch (Exception e) {
            Log.w(TAG, "processParams failed, uri: " + uri, e);
        }
    }

    /**
     * Runs before each processParams so settings from the previous page do not carry over when a
     * parameter is absent.
     */
    private void resetParams() {
        mDonut = "";
        mMenuFlag = 0;
        mEnableCustomView = "";
        mBridgeScheme = "";
    }

    /**
     * Sends nothing while no page is loaded or the blank data: placeholder is showing. Note that
     * the caller's data object gains a "type" key.
     */
    private void handleEvent(String type, JSONObject data) {
        String url = getUrl();
        if (url == null || url.startsWith("data:")) return;

        try {
            JSONObject payload = data != null ? data : new JSONObject();
            payload.put("type", type);
            // The JSON is URL-encoded so its quotes cannot end the single-quoted script literal.
            // For example, {"type":"loaded"} becomes %7B%22type%22%3A%22loaded%22%7D. Spaces
            // become '+', so the receiving script must decode with that in mind.
            String eventScript = String.format(
                    "cc.onWEWebViewEvent('%s')",
                    URLEncoder.encode(payload.toString(), "UTF-8")
            );
            NativeUtil.callJs(eventScript);
        } catch (Exception e) {
            Log.e(TAG, "handleEvent failed, type=" + type, e);
        }
    }

    /**
     * Opening while already visible is dropped, even for a different URL; the overlay must be
     * closed first.
     */
    public void open(String url) {
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "open: url is null or empty");
            return;
        }

        Log.d(TAG, "open, url: " + url);

        if (getVisibility() == VISIBLE) {
            return;
        }

        // History and parameters are cleared before the new URL is parsed, so back navigation and
        // feature flags start fresh for this session.
        clearHistory();
        resetParams();

        Uri uri = Uri.parse(url);
        processParams(uri);

        setVisibility(VISIBLE);
        stopLoading();
        loadUrl(url);

        if (mProgressBar != null) {
            // The spinner appears only when donut is exactly "1"; onPageFinished or an error hides
            // it again.
            mProgressBar.setVisibility("1".equals(mDonut) ? VISIBLE : GONE);
        }

        if (mFloatMenu != null) {
            // Any non-zero menu flag shows the menu and passes the flag on; 0 hides and collapses
            // it.
            if (mMenuFlag != 0) {
                mFloatMenu.setMenuFlag(mMenuFlag);
                mFloatMenu.bringToFront();
                mFloatMenu.setVisibility(VISIBLE);
            } else {
                mFloatMenu.setVisibility(GONE);
                mFloatMenu.collapse(false);
            }
        }
    }

    public void close() {
        Log.d(TAG, "close");

        // While fullscreen, the view may be INVISIBLE rather than GONE, so the fullscreen case
        // still falls through to the teardown.
        if (getVisibility() == GONE && !isInFullscreen()) {
            return;
        }

        // Must come before setVisibility(GONE), because exitFullscreen sets the activity's web
        // view visible again.
        exitFullscreen();
        cancelFilePathCallback();

        stopLoading();
        // Swapping in the blank page stops any media and makes later callbacks see a data: URL.
        loadData(TRANSPARENT_HTML, "text/html", "utf-8");
        setVisibility(GONE);

        showFloatMenu(false);
    }

    @Override
    public void destroy() {
        if (mIsDestroying) {
            return;
        }

        mIsDestroying = true;

        stopLoading();

        exitFullscreen();

        cancelFilePathCallback();

        // The menu and spinner live in the activity's frame layout, not inside this view, so they
        // are removed from there.
        if (mFloatMenu != null && mMainActivity != null) {
            mMainActivity.getFrameLayout().removeView(mFloatMenu);
            mFloatMenu = null;

            if (mProgressBar != null) {
                mMainActivity.getFrameLayout().removeView(mProgressBar);
                mProgressBar = null;
            }
        }

        removeAllViews();
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }

        // Clearing the activity's reference lets a later createWEWebView build a fresh overlay,
        // since that method returns early while a reference exists.
        if (mMainActivity != null) {
            mMainActivity.setWEWebView(null);
            mMainActivity = null;
        }

        super.destroy();
    }

    /**
     * Sets the same alpha on the page and the menu so they fade together.
     */
    public void setOpacity(float alpha) {
        Log.d(TAG, "setOpacity, alpha: " + alpha);

        // Below API 24, a software layer is used while the view is translucent and a hardware
        // layer while it is fully opaque.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (alpha < 1.0f) {
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            } else {
                setLayerType(LAYER_TYPE_HARDWARE, null);
            }
        }

        setAlpha(alpha);

        if (mFloatMenu != null) {
            mFloatMenu.setAlpha(alpha);
        }
    }

    private boolean isInFullscreen() {
        return mCustomView != null;
    }

    /**
     * Removes the black container, then tells the page through the callback that its custom view
     * is gone. Finally it restores the web view that onShowCustomView made INVISIBLE, except
     * during destroy.
     */
    private void exitFullscreen() {
        if (mCustomView == null || mMainActivity == null) {
            return;
        }

        if (mFullscreenContainer != null) {
            mFullscreenContainer.removeAllViews();
            mMainActivity.getFrameLayout().removeView(mFullscreenContainer);
            mFullscreenContainer = null;
        }

        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }

        mCustomView = null;

        if (!mIsDestroying && mMainActivity.getWEWebView() != null) {
            mMainActivity.getWEWebView().setVisibility(VISIBLE);
        }
    }

    /**
     * Hiding also collapses the menu so it reopens in its folded state.
     */
    private void showFloatMenu(boolean show) {
        if (mFloatMenu == null) {
            return;
        }

        if (show) {
            mFloatMenu.bringToFront();
            mFloatMenu.setVisibility(VISIBLE);
        } else {
            mFloatMenu.setVisibility(GONE);
            collapseFloatMenu();
        }
    }

    private void collapseFloatMenu() {
        if (mFloatMenu != null) {
            mFloatMenu.collapse(false);
        }
    }

    /**
     * An empty bridge prefix never matches, so until a page sets bridgescheme every URL goes on to
     * overrideUrlLoading. A match is handed to script and returning true stops the navigation.
     */
    private boolean handleMessage(String url) {
        if (!mBridgeScheme.isEmpty() && url.startsWith(mBridgeScheme)) {
            // 转义后再放入单引号字符串，防止注入脚本
            String escaped = url.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            String cmd = String.format("cc.onWEWebViewMessage('%s')", escaped);
            NativeUtil.callJs(cmd);
            return true;
        }

        return false;
    }

    /**
     * Returns false only when AppUtil.isLink accepts the URL, letting the WebView load it in
     * place. Every other URL is handed to another app, or just dropped when nothing can handle it,
     * and the page stays where it was.
     */
    private boolean overrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "overrideUrlLoading: " + url);

        if (AppUtil.isLink(url)) {
            return false;
        }

        if (AppUtil.isSystemScheme(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                view.getContext().startActivity(intent);
            }
        } else {
            try {
                // Clearing the component and selector and adding BROWSABLE means the parsed intent
                // reaches only activities that accept browsable links, not a component named
                // inside the URL.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);

                if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                    // NEW_TASK and SINGLE_TOP are set only once an activity is known to exist.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    view.getContext().startActivity(intent);
                } else {
                    Log.w(TAG, "overrideUrlLoading No activity found to handle intent: " + url);
                }
            } catch (Exception e) {
                Log.e(TAG, "overrideUrlLoading Failed to parse intent URI: " + url, e);
            }
        }

        return true;
    }

    /**
     * Reports the current URL with a beforeclose event; it does not hide anything itself.
     */
    private void handleBeforeClose() {
        try {
            JSONObject data = new JSONObject();
            data.put("url", getUrl());
            handleEvent("beforeclose", data);
        } catch (Exception ignored) {
        }
    }

    private class ViewClient extends WebViewClient {

        /**
         * Posted from onRenderProcessGone so destroy runs after that callback returns.
         */
        private void destroyView() {
            destroy();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted url: " + url);
            super.onPageStarted(view, url, favicon);
            try {
                JSONObject data = new JSONObject();
                data.put("url", url);
                handleEvent("loading", data);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished url: " + url);
            super.onPageFinished(view, url);

            String currentUrl = view.getUrl();
            // Only a finish for the URL the view is now showing hides the spinner and reports
            // loaded. A finish from a load that was replaced by a newer one is ignored.
            if (currentUrl != null && currentUrl.equals(url)) {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(GONE);
                }
                try {
                    JSONObject data = new JSONObject();
                    data.put("url", url);
                    handleEvent("loaded", data);
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading 1 url: " + url);
            if (handleMessage(url)) {
                return true;
            }

            return overrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Log.d(TAG, "shouldOverrideUrlLoading 2 url: " + url);

            if (handleMessage(url)) {
                return true;
            }

            return overrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // No super call: its default passes a main-frame failure on to the old form, which
            // would report the same failure a second time.

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !request.isForMainFrame()) {
                return;
            }

            if (mProgressBar != null) {
                mProgressBar.setVisibility(GONE);
            }

            int errorCode = error.getErrorCode();
            String description = error.getDescription() != null ? error.getDescription().toString() : "";
            Log.w(TAG, "onReceivedError 2: " + errorCode + ", description: " + description);

            try {
                JSONObject data = new JSONObject();
                data.put("code", errorCode);
                data.put("msg", description);
                data.put("url", request.getUrl().toString());
                handleEvent("error", data);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            String currentUrl = view.getUrl();
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                return;
            }

            if (mProgressBar != null) {
                mProgressBar.setVisibility(GONE);
            }

            Log.w(TAG, "onReceivedError 1: " + errorCode + ", description: " + description);

            try {
                JSONObject data = new JSONObject();
                data.put("code", errorCode);
                data.put("msg", description);
                data.put("url", failingUrl);
                handleEvent("error", data);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            super.onReceivedHttpError(view, request, response);

            if (!request.isForMainFrame()) {
                return;
            }

            if (mProgressBar != null) {
                mProgressBar.setVisibility(GONE);
            }

            int statusCode = response.getStatusCode();
            Log.w(TAG, "onReceivedHttpError: http " + statusCode + " " + request.getUrl());

            try {
                JSONObject data = new JSONObject();
                data.put("code", statusCode);
                data.put("msg", response.getReasonPhrase());
                data.put("url", request.getUrl().toString());
                handleEvent("error", data);
            } catch (Exception ignored) {
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            boolean crashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail.didCrash();
            Log.e(TAG, "onRenderProcessGone WebView render process gone didCrash: " + crashed);
            view.post(this::destroyView);
            return true;
        }
    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            cancelFileChooser(WEWebView.this);
            mFilePathCallback = filePathCallback;
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            String mimeType = "*/*"; // 默认值为 "*/*"
            if (acceptTypes != null && acceptTypes.length > 0) {
                StringBuilder builder = new StringBuilder();
                for (String type : acceptTypes) {
                    if (!TextUtils.isEmpty(type)) {
                        if (builder.length() > 0) {
                            builder.append(",");
                        }
                        builder.append(type);
                    }
                }
                if (builder.length() > 0) {
                    mimeType = builder.toString(); // 如果有多个类型，使用逗号分隔
                }
            }
            chooseFile(WEWebView.this, mimeType);
            return true;
        }


        @Override
        public void onHideCustomView() {
            if (!"1".equals(getEnableCustomView(WEWebView.this))) {
                return;
            }
            exitFullscreenView(WEWebView.this);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if (getCustomView(WEWebView.this) != null || getMainActivity(WEWebView.this) == null || isDestroying(WEWebView.this) || !"1".equals(getEnableCustomView(WEWebView.this))) {
                callback.onCustomViewHidden();
                return;
            }

            setCustomView(WEWebView.this, view);
            setCustomViewCallback(WEWebView.this, callback);
            setFullscreenContainer(WEWebView.this, new FrameLayout(getMainActivity(WEWebView.this)));
            getFullscreenContainer(WEWebView.this).setBackgroundColor(Color.BLACK);
            getFullscreenContainer(WEWebView.this).addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            getMainActivity(WEWebView.this).getFrameLayout().addView(getFullscreenContainer(WEWebView.this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            if (getFloatMenu(WEWebView.this) != null) {
                getFloatMenu(WEWebView.this).bringToFront();
            }

            if (getMainActivity(WEWebView.this).getWEWebView() != null) {
                getMainActivity(WEWebView.this).getWEWebView().setVisibility(INVISIBLE);
            }

        }
    }

    /**
     * Several picked items arrive in ClipData; a single pick arrives only as the data string. A
     * cancel, or a result with neither, answers null. For example, three picked images give a
     * three-element array. The callback is always cleared afterwards.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER || mFilePathCallback == null) {
            return;
        }

        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null && clipData.getItemCount() > 0) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                    Log.d(TAG, "onActivityResult: " + results[i]);
                }
            } else {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                    Log.d(TAG, "onActivityResult: " + dataString);
                }
            }
        }

        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;
    }

    private void selectFile(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "*/*";
        }
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            if(mimeType.contains(",")){
                intent.setType("*/*");
                String[] mimeTypes = mimeType.split(",");
                intent.putExtra(Intent.EXTRA_MIME_TYPES,mimeTypes);
            }else{
                intent.setType(mimeType);
            }
            if (mMainActivity != null) {
                mMainActivity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_FILE_CHOOSER);
            } else {
                cancelFilePathCallback();
            }
        } catch (Exception e) {
            Log.e(TAG, "selectFile failed", e);
            cancelFilePathCallback();
        }
    }

    private void cancelFilePathCallback() {
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
    }

    /**
     * Returns true when the press was consumed. Fullscreen is left first; a visible overlay then
     * goes through the double-press check; otherwise the activity handles the press.
     */
    public boolean handleBackAction() {
        if (isInFullscreen()) {
            exitFullscreen();
            return true;
        }

        if (getVisibility() == VISIBLE) {
            checkDoubleBackAndClose();
            return true;
        }

        return false;
    }

    private void checkDoubleBackAndClose() {
        long currentTime = System.currentTimeMillis();
        // The first press always takes this branch because the stored time starts at 0. Presses
        // inside the window do not update the time, so each further quick press sends beforeclose
        // again until the window passes.
        boolean shouldClose = (currentTime - mBackPressedTime) > BACK_PRESS_INTERVAL;

        if (shouldClose) {
            if (mMainActivity != null) {
                Toast toast = Toast.makeText(mMainActivity, R.string.press_again_to_exit, Toast.LENGTH_SHORT);
                try {
                    // getView may return null, in which case the toast keeps its default text
                    // size; resizing errors are only logged.
                    View toastView = toast.getView();
                    if (toastView != null) {
                        TextView msgView = toastView.findViewById(android.R.id.message);
                        if (msgView != null) {
                            msgView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 14);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to adjust Toast text size", e);
                }
                toast.show();
            }
            mBackPressedTime = currentTime;
        } else {
            handleBeforeClose();
        }
    }

    /**
     * Must be able to run from any thread; all view work is posted to the UI thread. The existence
     * check and the registration happen in the same posted block, so two queued calls cannot build
     * two overlays.
     */
    public static void createWEWebView(MainActivity mainActivity) {
        if (mainActivity == null) {
            Log.e(TAG, "createWEWebView: mainActivity is null");
            return;
        }

        mainActivity.runOnUiThread(() -> {
            if (mainActivity.getWEWebView() != null) {
                return;
            }

            FloatMenu floatMenu = new FloatMenu(mainActivity);
            WEWebView webView = new WEWebView(mainActivity, floatMenu);
            FrameLayout.LayoutParams webViewParams =
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    );
            // The web view is added first, then the menu and spinner, so they stack above it in
            // the frame layout.
            mainActivity.getFrameLayout().addView(webView, webViewParams);

            // 创建单个悬浮菜单实例并快速添加到UI
            mainActivity.getFrameLayout().addView(floatMenu);
            floatMenu.setVisibility(GONE);

            // 初始化WebView但不显示
            webView.loadData(TRANSPARENT_HTML, "text/html", "utf-8");
            webView.setVisibility(GONE);

            // 创建进度条但不显示
            ProgressBar progressBar = new ProgressBar(mainActivity);
            progressBar.setIndeterminate(true);
            progressBar.getIndeterminateDrawable().setColorFilter(
                    Color.parseColor("#ede2c0"),
                    PorterDuff.Mode.SRC_IN
            );

            // 28 dp converted to pixels and truncated. For example, density 2.0 gives 56 px, and
            // 2.625 gives 73 px.
            int size = (int) (28 * mainActivity.getResources().getDisplayMetrics().density);
            FrameLayout.LayoutParams pbParams = new FrameLayout.LayoutParams(size, size);
            pbParams.gravity = android.view.Gravity.CENTER;
            mainActivity.getFrameLayout().addView(progressBar, pbParams);
            progressBar.setVisibility(GONE);

            webView.mProgressBar = progressBar;

            // 确保菜单位于最上层
            floatMenu.bringToFront();
            mainActivity.setWEWebView(webView);
        });
    }

    /**
     * Static helpers from here down give same-package code access to private state and methods;
     * the nested ChromeClient uses several of them.
     */
    static View getCustomView(WEWebView webView) {
        return webView.mCustomView;
    }

    static String getEnableCustomView(WEWebView webView) {
        return webView.mEnableCustomView;
    }

    static FloatMenu getFloatMenu(WEWebView webView) {
        return webView.mFloatMenu;
    }

    static FrameLayout getFullscreenContainer(WEWebView webView) {
        return webView.mFullscreenContainer;
    }

    static MainActivity getMainActivity(WEWebView webView) {
        return webView.mMainActivity;
    }

    static ProgressBar getProgressBar(WEWebView webView) {
        return webView.mProgressBar;
    }

    static boolean isDestroying(WEWebView webView) {
        return webView.mIsDestroying;
    }

    static void setCustomView(WEWebView webView, View view) {
        webView.mCustomView = view;
    }

    static void setCustomViewCallback(WEWebView webView, WebChromeClient.CustomViewCallback callback) {
        webView.mCustomViewCallback = callback;
    }

    static void setFilePathCallback(WEWebView webView, ValueCallback callback) {
        webView.mFilePathCallback = callback;
    }

    static void setFullscreenContainer(WEWebView webView, FrameLayout layout) {
        webView.mFullscreenContainer = layout;
    }

    static void cancelFileChooser(WEWebView webView) {
        webView.cancelFilePathCallback();
    }

    static boolean overrideUrlLoading(WEWebView webView, WebView view, String url) {
        return webView.overrideUrlLoading(view, url);
    }

    static boolean dispatchMessage(WEWebView webView, String url) {
        return webView.handleMessage(url);
    }

    static void chooseFile(WEWebView webView, String mimeType) {
        webView.selectFile(mimeType);
    }

    static void dispatchEvent(WEWebView webView, String type, JSONObject data) {
        webView.handleEvent(type, data);
    }

    static void exitFullscreenView(WEWebView webView) {
        webView.exitFullscreen();
    }

    static void collapseMenu(WEWebView webView) {
        webView.collapseFloatMenu();
    }

    static void notifyBeforeClose(WEWebView webView) {
        webView.handleBeforeClose();
    }
}
