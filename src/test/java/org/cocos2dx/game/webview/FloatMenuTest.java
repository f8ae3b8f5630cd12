/*
 * Drives the floating menu with synthetic touches inside a launched MainActivity and checks its
 * children, images, position and actions. openMenu opens the page with menuflag=3, whose expanded
 * menu shows a toggle, a refresh button and a close button. touch feeds one event and lets a frame
 * pass. tap pairs a down and an up at the same point, then waits long enough for the expand or
 * collapse animation to end.
 */
package org.cocos2dx.game.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.id4sky99.ntsky99ct3.v2.R;

import org.cocos2dx.game.webview.view.FloatMenu;
import org.junit.Test;

public class FloatMenuTest extends OverlayTest {

    FloatMenu menu;

    void openMenu() {
        open("?menuflag=3");
        idle(100);
        menu = WEWebView.getFloatMenu(web);
    }

    /**
     * Each event is recycled once dispatched, and idle(16) lets one frame's worth of queued
     * main-looper work run.
     */
    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        menu.dispatchTouchEvent(event);
        event.recycle();
        idle(16);
    }

    void tap() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        idle(500);
    }

    ImageView child(int index) {
        return (ImageView) menu.getChildAt(index);
    }

    /**
     * Robolectric records the resource id each drawable was loaded from, so each button's image
     * can be compared with R.drawable ids.
     */
    static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapExpandsAndCollapses() {
        openMenu();
        tap();
        assertEquals(3, menu.getChildCount());
        assertEquals(R.drawable.menu_expanded, image(child(0)));
        assertEquals(R.drawable.menu_refresh, image(child(1)));
        assertEquals(R.drawable.menu_close, image(child(2)));
        assertEquals(1f, child(2).getAlpha(), 0f);

        tap();
        assertEquals(1, menu.getChildCount());
        assertEquals(R.drawable.menu_shrinked, image(child(0)));
    }

    @Test
    public void refreshReloadsThePage() {
        openMenu();
        tap();
        // Refresh reloads the WebView exactly once and collapses the menu back to its single
        // toggle.
        assertTrue(child(1).performClick());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(1, menu.getChildCount());
    }

    @Test
    public void closeSendsBeforeCloseAndCollapses() throws Exception {
        openMenu();
        tap();
        // Close sends the game a beforeclose event carrying the page URL and collapses the menu,
        // yet the page stays visible.
        child(2).performClick();
        assertEquals("beforeclose", events().get(0).getString("type"));
        assertEquals(PAGE + "?menuflag=3", events().get(0).getString("url"));
        assertEquals(1, menu.getChildCount());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void dragMovesAndDocksToTheNearerEdge() {
        openMenu();
        tap();
        int width = activity.getWindowManager().getCurrentWindowMetrics().getBounds().width();
        float startY = menu.getTranslationY();
        // Touch slop plus 20 pixels puts the first move beyond the slop, so the gesture counts as
        // a drag rather than a tap, and the expanded menu collapses.
        float step = ViewConfiguration.get(activity).getScaledTouchSlop() + 20;

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 10 + step, 10 + step);
        assertEquals(1, menu.getChildCount());
        touch(MotionEvent.ACTION_MOVE, width - 30, 10 + step);
        // X lands at width-40, the finger's run from 10 to width-30, and Y lands at startY plus
        // step, so the menu moves by the finger's offset from the down point.
        assertEquals(width - 40, menu.getTranslationX(), 0f);
        assertEquals(startY + step, menu.getTranslationY(), 0f);
        touch(MotionEvent.ACTION_UP, width - 30, 10 + step);
        idle(500);
        // Released nearer the right edge, the menu docks flush with that edge: its X becomes the
        // window width minus the menu's own width.
        assertEquals(width - menu.getWidth(), menu.getTranslationX(), 0f);

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, -width, 10000);
        int height = activity.getWindowManager().getCurrentWindowMetrics().getBounds().height();
        // A move far past the bottom pins the menu at the window height minus the menu height,
        // keeping it inside the window.
        assertEquals(height - menu.getHeight(), menu.getTranslationY(), 0f);
        touch(MotionEvent.ACTION_CANCEL, -width, 10000);
        idle(500);
        // A cancelled gesture also settles the menu, and the test expects it back at the right
        // edge.
        assertEquals(width - menu.getWidth(), menu.getTranslationX(), 0f);
    }

    @Test
    public void menuFlagWhileExpandedLaysOutAtOnce() {
        openMenu();
        tap();
        // Changing the flag while expanded rebuilds the buttons at once, without another tap, and
        // FLAG_REFRESH alone leaves the toggle plus the refresh button.
        menu.setMenuFlag(FloatMenu.FLAG_REFRESH);
        assertEquals(2, menu.getChildCount());
        assertEquals(R.drawable.menu_refresh, image(child(1)));
        assertEquals(View.VISIBLE, child(1).getVisibility());
    }
}
