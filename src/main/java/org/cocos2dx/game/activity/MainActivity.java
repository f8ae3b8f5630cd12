/*
 * Hosts the WEWebView overlay in a FrameLayout that fills the content view, and hands activity
 * callbacks on to the overlay. onCreate builds the frame before WEWebView.createWEWebView runs.
 * The overlay is kept only through setWEWebView. The field can be null before that or after a
 * teardown, so result delivery, back presses and destroy each check it before forwarding.
 */
package org.cocos2dx.game.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import org.cocos2dx.game.webview.WEWebView;

/**
 * The game's activity: a full-window FrameLayout that holds the WEWebView overlay for the whole
 * life of the activity.
 */
public class MainActivity extends Activity {

    private FrameLayout mFrameLayout;
    private WEWebView mWEWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);
        WEWebView.createWEWebView(this);
    }

    public FrameLayout getFrameLayout() {
        return mFrameLayout;
    }

    public WEWebView getWEWebView() {
        return mWEWebView;
    }

    public void setWEWebView(WEWebView webView) {
        mWEWebView = webView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mWEWebView != null) {
            mWEWebView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // When the overlay consumes the back press nothing else happens; otherwise the default
        // runs, which finishes the activity.
        if (mWEWebView != null && mWEWebView.handleBackAction()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (mWEWebView != null) {
            mWEWebView.destroy();
        }
        super.onDestroy();
    }
}
