/*
 * A draggable floating menu overlay: a main button that taps open into a rounded panel with
 * optional refresh and close buttons, and that snaps to the left or right screen edge when
 * released. Touches go through onTouchEvent to the down, move, up and cancel handlers, which
 * either move the view by translation or toggle expand and collapse. expand and collapse flip
 * mIsExpanded and then rebuild the children through applyStateImmediate or animateStateChange.
 * mIsAnimating is shared by all animations and gates touches, button clicks, state toggles and
 * docking moves. Position is kept only in translationX and translationY, measured against the
 * window size cached in mScreenWidth and mScreenHeight.
 */
package org.cocos2dx.game.webview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.id4sky99.ntsky99ct3.v2.R;

import interpolator.FadeOutInterpolator;

import java.util.ArrayList;
import java.util.List;

public class FloatMenu extends LinearLayout {

    // 公开常量
    public static final int FLAG_REFRESH = 1;
    /**
     * FLAG_REFRESH and FLAG_CLOSE are single bits OR-ed into mMenuFlag, and each is tested with a
     * bitwise AND to decide whether its button is added when the panel is expanded.
     */
    public static final int FLAG_CLOSE = 2;

    /**
     * These durations are in milliseconds as passed to AnimatorSet.setDuration; the expand value
     * serves both the fade-in and the fade-out.
     */
    private static final int ANIMATION_DURATION_EXPAND = 200;
    private static final int ANIMATION_DURATION_DOCK = 250; // 靠边吸附的动画稍长一点

    /**
     * Stored in mDockSide; left docks at translationX 0 and right docks at screen width minus view
     * width.
     */
    public static final int DOCK_LEFT = 0;
    public static final int DOCK_RIGHT = 1;

    /**
     * Callbacks fire only from the refresh and close button clicks, and only when a listener is
     * set and no animation is running.
     */
    public interface OnMenuActionListener {
        void onRefresh();
        void onClose();
    }

    private OnMenuActionListener mActionListener;

    // 用于拖动检测的变量
    private float mTouchDownX;
    private float mTouchDownY;
    /**
     * Translation captured at touch-down so each move sets the position from the start point plus
     * the total finger offset, rather than adding up per-event deltas.
     */
    private float mInitialTranslationX;
    private float mInitialTranslationY;
    /**
     * Becomes true only once the finger has moved past mTouchSlop, and it stays true until the
     * touch ends, so a slow drag is not later treated as a tap.
     */
    private boolean mIsDragging = false;
    /**
     * System touch slop in pixels; used both to start a drag and to accept a release as a tap.
     */
    private int mTouchSlop;

    private boolean mIsExpanded = false;

    // 屏幕边界
    private int mScreenWidth;
    /**
     * Window size in pixels, refreshed in init and on configuration changes; docking and clampY
     * read it.
     */
    private int mScreenHeight;

    // 记录按下时的时间，用于判断点击
    private long mTouchDownTime;

    /**
     * Decides both the edge to snap to and the child order that reorderChildViews builds.
     */
    private int mDockSide = DOCK_LEFT;

    // 子视图
    private ImageView mMenuButton;
    private ImageView mRefreshButton;
    private ImageView mCloseButton;

    // 动画状态标识
    private boolean mIsAnimating = false;

    // 默认同时启用刷新和关闭按钮
    private int mMenuFlag = FLAG_REFRESH | FLAG_CLOSE;

    public FloatMenu(@NonNull Context context) {
        this(context, null);
    }

    public FloatMenu(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatMenu(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // A high Z lifts the view above siblings whose elevation is lower.
        setTranslationZ(1000); // 确保在最上层

        // Screen size must be known before the posted placement below, which reads mScreenHeight.
        updateScreenDimensions();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 创建子视图
        createChildViews();
        // 初始状态
        updateViewState(false);

        // 初始位置：屏幕高度的六分之一处，并吸附到停靠边
        post(() -> {
            // Posted so it runs after the first layout, when getWidth is known for a right-side
            // snap; with a 2340 px tall window the start Y is 390.
            setTranslationY(mScreenHeight / 6.0f);
            snapToDockSide(false);
        });
    }

    private void createChildViews() {
        // dp values are scaled by density, so at density 2.75 each button is round(40 * 2.75) =
        // 110 px square.
        int buttonSize = dp2px(40);

        // 1. 主菜单按钮
        mMenuButton = new ImageView(getContext());
        LayoutParams menuParams = new LayoutParams(buttonSize, buttonSize);
        menuParams.gravity = Gravity.CENTER_VERTICAL;
        mMenuButton.setLayoutParams(menuParams);
        mMenuButton.setImageResource(R.drawable.menu_shrinked);
        mMenuButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // 2. 刷新按钮
        mRefreshButton = new ImageView(getContext());
        LayoutParams refreshParams = new LayoutParams(buttonSize, buttonSize);
        refreshParams.gravity = Gravity.CENTER_VERTICAL;
        mRefreshButton.setLayoutParams(refreshParams);
        mRefreshButton.setImageResource(R.drawable.menu_refresh);
        mRefreshButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Clicks during an animation are dropped so the panel cannot trigger actions while its
        // buttons are fading.
        mRefreshButton.setOnClickListener(v -> {
            if (mActionListener != null && !mIsAnimating) {
                mActionListener.onRefresh();
            }
        });

        // 3. 关闭按钮
        mCloseButton = new ImageView(getContext());
        LayoutParams closeParams = new LayoutParams(buttonSize, buttonSize);
        closeParams.gravity = Gravity.CENTER_VERTICAL;
        mCloseButton.setLayoutParams(closeParams);
        mCloseButton.setImageResource(R.drawable.menu_close);
        mCloseButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mCloseButton.setOnClickListener(v -> {
            if (mActionListener != null && !mIsAnimating) {
                mActionListener.onClose();
            }
        });

        // 添加视图
        addView(mMenuButton);
        // All three children are added here, but updateViewState(false) in init then removes the
        // two action buttons because the menu starts collapsed.
        addView(mRefreshButton);
        addView(mCloseButton);
    }

    /**
     * Raw screen coordinates are used because the view itself moves under the finger; coordinates
     * local to the view would shift with each translation change and make the drag jitter.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 动画期间忽略触摸事件
        if (mIsAnimating) {
            // Touches are consumed and ignored while animating, so a drag cannot fight a running
            // translation or fade.
            return true;
        }
        
        float x = event.getRawX();
        float y = event.getRawY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return handleTouchDown(x, y);
            case MotionEvent.ACTION_MOVE:
                return handleTouchMove(x, y);
            case MotionEvent.ACTION_UP:
                return handleTouchUp(x, y);
            case MotionEvent.ACTION_CANCEL:
                return handleTouchCancel();
            default:
                return super.onTouchEvent(event);
        }
    }

    private boolean handleTouchDown(float x, float y) {
        mTouchDownX = x;
        mTouchDownY = y;
        mInitialTranslationX = getTranslationX();
        mInitialTranslationY = getTranslationY();
        mTouchDownTime = System.currentTimeMillis();
        mIsDragging = false;

        // Stops a scrolling parent from taking over the gesture once movement begins.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    private boolean handleTouchMove(float x, float y) {
        float dx = x - mTouchDownX;
        float dy = y - mTouchDownY;

        // 如果移动距离超过阈值，认为是拖动
        if (!mIsDragging && Math.sqrt(dx * dx + dy * dy) > mTouchSlop) {
            // Distance is the straight-line offset from the down point, so a move of 6 px right
            // and 8 px down counts as 10 px against the slop.
            mIsDragging = true;
            // 开始拖动时，如果菜单是展开的，就收起它
            if (mIsExpanded) {
                // Collapsed without animation because an animated collapse sets mIsAnimating, and
                // onTouchEvent would then ignore the remaining moves of this drag.
                collapse(false);
            }
        }

        if (mIsDragging) {
            // 执行拖动
            float newTranslationX = mInitialTranslationX + dx;
            // X is left free during the drag so the view may go off-screen sideways; the snap on
            // release brings it back to an edge.
            float newTranslationY = mInitialTranslationY + dy;

            // 拖动过程中X轴不做限制，Y轴约束在屏幕内
            // 吸附效果将在抬起手指时生效
            setTranslationX(newTranslationX);
            // Y is clamped on each move so the view cannot leave the top or bottom of the window.
            setTranslationY(clampY(newTranslationY));
            return true;
        }
        // Moves under the slop are still consumed so this view keeps the gesture, while the view
        // stays put.
        return true;
    }

    private boolean handleTouchUp(float x, float y) {
        // A release counts as a tap only if no drag began, the final offset is within the slop and
        // the press lasted under 300 ms; a longer still press does nothing.
        long touchDuration = System.currentTimeMillis() - mTouchDownTime;
        float dx = x - mTouchDownX;
        float dy = y - mTouchDownY;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);

        // 未拖动、移动距离不超过阈值且按下时间小于300毫秒时视为点击
        if (!mIsDragging && distance <= mTouchSlop && touchDuration < 300) {
            toggleExpanded();
        } else if (mIsDragging) {
            // 拖动结束，决定吸附到哪边并执行动画
            if (getTranslationX() + getWidth() / 2.0f < mScreenWidth / 2.0f) {
                // The side is chosen by the view's centre: with a 1080 px window, a 120 px wide
                // view at translationX 400 has centre 460, under 540, so it docks left.
                mDockSide = DOCK_LEFT;
            } else {
                mDockSide = DOCK_RIGHT;
            }

            // Animated snap keeps the current Y, so only X moves toward the chosen edge.
            snapToDockSide(true);
        }

        // Reset here so the next gesture starts as a possible tap.
        mIsDragging = false;
        return true;
    }

    private boolean handleTouchCancel() {
        // 事件被取消，也执行吸附动画
        if (mIsDragging) {
            // A cancelled drag snaps back to the side held in mDockSide, since no new side is
            // chosen here.
            snapToDockSide(true);
        }
        mIsDragging = false;
        return true;
    }

    public void toggleExpanded() {
        if (mIsExpanded) {
            collapse(true);
        } else {
            expand(true);
        }
    }

    public void expand(boolean animated) {
        // Both expand and collapse refuse to act while an animation runs, so repeated taps cannot
        // stack state changes.
        if (!mIsExpanded && !mIsAnimating) {
            mIsExpanded = true;
            updateViewState(animated);
        }
    }

    public void collapse(boolean animated) {
        if (mIsExpanded && !mIsAnimating) {
            mIsExpanded = false;
            updateViewState(animated);
        }
    }

    private void updateViewState(boolean animated) {
        if (animated) {
            animateStateChange();
        } else {
            applyStateImmediate();
        }
    }

    /**
     * Applies the current expanded or collapsed layout in one step, then posts a non-animated snap
     * so that after the width changes a right-docked menu is realigned to the edge once the new
     * size is laid out.
     */
    private void applyStateImmediate() {
        if (mIsExpanded) {
            // --- 设置展开时的样式 ---
            int panelPadding = dp2px(1);
            setPadding(panelPadding, 0, panelPadding, 0);
            // Children are rebuilt in the order for the current dock side, so the main button
            // stays at the outer edge.
            reorderChildViews();
            setBackground(createExpandedBackground());
            mMenuButton.setImageResource(R.drawable.menu_expanded);
            // 设置可见状态的 Alpha
            if ((mMenuFlag & FLAG_REFRESH) != 0) {
                // Alpha is restored because an earlier animated collapse leaves the action buttons
                // at 0.
                mRefreshButton.setAlpha(1.0f);
            }
            if ((mMenuFlag & FLAG_CLOSE) != 0) {
                mCloseButton.setAlpha(1.0f);
            }
        } else {
            // --- 设置收起时的样式 ---
            setPadding(0, 0, 0, 0);
            // Collapsed state drops the panel background and padding, leaving only the main
            // button.
            setBackground(null);
            mMenuButton.setImageResource(R.drawable.menu_shrinked);

            // 隐藏按钮
            mRefreshButton.setVisibility(GONE);
            mCloseButton.setVisibility(GONE);

            // 清理并重新添加按钮，确保主按钮无边距
            removeAllViews();
            // Margins are cleared because reorderChildViews may have given the main button a left
            // margin when docked right.
            LayoutParams mainParams = (LayoutParams) mMenuButton.getLayoutParams();
            mainParams.leftMargin = 0;
            mainParams.rightMargin = 0;
            addView(mMenuButton);
        }

        // 状态改变后，立即更新位置
        post(() -> snapToDockSide(false));
    }

    /**
     * Sets mIsAnimating before any change, and each branch clears it only when its last step
     * finishes, keeping touches and toggles locked for the whole transition.
     */
    private void animateStateChange() {
        // 标记动画开始
        mIsAnimating = true;
        
        // The panel has 1 dp of padding on the left and right only.
        int panelPadding = dp2px(1);

        if (mIsExpanded) { // --- 展开动画 ---
            // 先设置展开后的最终状态
            setPadding(panelPadding, 0, panelPadding, 0);
            // The expanded layout is built at once so the width grows in the same frame; only the
            // action buttons fade.
            reorderChildViews();
            setBackground(createExpandedBackground());
            mMenuButton.setImageResource(R.drawable.menu_expanded);

            // 设置初始透明度为0，等待淡入
            boolean shouldAnimateRefresh = (mMenuFlag & FLAG_REFRESH) != 0;
            boolean shouldAnimateClose = (mMenuFlag & FLAG_CLOSE) != 0;

            // Alpha is zeroed before the post so the new buttons do not show at full opacity for a
            // frame before the fade starts.
            if (shouldAnimateRefresh) mRefreshButton.setAlpha(0f);
            if (shouldAnimateClose) mCloseButton.setAlpha(0f);

            // 使用 post 确保在布局重排后再执行动画
            post(() -> {
                // Run after layout so the new width is used; the snap is immediate, since
                // animateToPosition returns early while mIsAnimating is true.
                snapToDockSide(false); // 确保位置正确

                // 创建按钮显隐的动画
                AnimatorSet fadeInAnimator = new AnimatorSet();
                List<Animator> animators = new ArrayList<>();
                if (shouldAnimateRefresh) {
                    animators.add(ObjectAnimator.ofFloat(mRefreshButton, "alpha", 0f, 1f));
                }
                if (shouldAnimateClose) {
                    animators.add(ObjectAnimator.ofFloat(mCloseButton, "alpha", 0f, 1f));
                }

                // With no enabled buttons there is no fade, so the lock is cleared directly;
                // otherwise the menu would stay locked.
                if (!animators.isEmpty()) {
                    fadeInAnimator.playTogether(animators);
                    fadeInAnimator.setDuration(ANIMATION_DURATION_EXPAND);
                    fadeInAnimator.setInterpolator(new OvershootInterpolator(0.8f));
                    fadeInAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // 动画完成，解除动画锁定
                            mIsAnimating = false;
                        }
                    });
                    fadeInAnimator.start();
                } else {
                    // 没有按钮需要动画，直接结束标记
                    mIsAnimating = false;
                }
            });

        } else { // --- 收起动画 ---
            // Flags are read now, so a flag changed during the fade does not alter which buttons
            // fade out.
            boolean shouldAnimateRefresh = (mMenuFlag & FLAG_REFRESH) != 0;
            boolean shouldAnimateClose = (mMenuFlag & FLAG_CLOSE) != 0;

            AnimatorSet fadeOutAnimator = new AnimatorSet();
            List<Animator> animators = new ArrayList<>();
            if (shouldAnimateRefresh) {
                animators.add(ObjectAnimator.ofFloat(mRefreshButton, "alpha", 1f, 0f));
            }
            if (shouldAnimateClose) {
                animators.add(ObjectAnimator.ofFloat(mCloseButton, "alpha", 1f, 0f));
            }

            if (!animators.isEmpty()) {
                fadeOutAnimator.playTogether(animators);
            }

            fadeOutAnimator.setDuration(ANIMATION_DURATION_EXPAND);
            fadeOutAnimator.setInterpolator(new FadeOutInterpolator());

            // The collapsed layout is applied only when the fade ends, so the buttons stay in
            // place while they fade.
            fadeOutAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // --- 设置收起时的所有状态 ---
                    setPadding(0, 0, 0, 0);
                    setBackground(null);
                    mMenuButton.setImageResource(R.drawable.menu_shrinked);

                    // 隐藏按钮
                    mRefreshButton.setVisibility(GONE);
                    mCloseButton.setVisibility(GONE);

                    // 清理并重新添加按钮，确保主按钮无边距
                    removeAllViews();
                    // The main button's margins are reset, as in applyStateImmediate, so a
                    // right-docked left margin does not remain once it is alone.
                    LayoutParams mainParams = (LayoutParams) mMenuButton.getLayoutParams();
                    mainParams.leftMargin = 0;
                    mainParams.rightMargin = 0;
                    addView(mMenuButton);

                    // 使用 post 来确保在视图稳定后再执行吸附
                    FloatMenu.this.post(() -> {
                        // The lock is released only after this final snap so a touch cannot arrive
                        // between the layout change and the realignment.
                        snapToDockSide(false);
                        // 动画完成，解除动画锁定
                        mIsAnimating = false;
                    });
                }
            });
            fadeOutAnimator.start();
        }
    }

    /**
     * Built fresh on each expand as a rounded rectangle with a 20 dp corner radius.
     */
    private GradientDrawable createExpandedBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(Color.parseColor("#99000000"));
        background.setCornerRadius(dp2px(20));
        return background;
    }

    /**
     * Removes all children, resets each margin to zero, then adds only the enabled buttons with 8
     * dp gaps; left gives main, refresh, close and right gives close, refresh, main.
     */
    private void reorderChildViews() {
        int buttonMargin = dp2px(8);
        removeAllViews();
        boolean isRefreshVisible = (mMenuFlag & FLAG_REFRESH) != 0;
        boolean isCloseVisible = (mMenuFlag & FLAG_CLOSE) != 0;

        LayoutParams menuParams = (LayoutParams) mMenuButton.getLayoutParams();
        menuParams.leftMargin = 0;
        menuParams.rightMargin = 0;
        LayoutParams refreshParams = (LayoutParams) mRefreshButton.getLayoutParams();
        refreshParams.leftMargin = 0;
        refreshParams.rightMargin = 0;
        LayoutParams closeParams = (LayoutParams) mCloseButton.getLayoutParams();
        closeParams.leftMargin = 0;
        closeParams.rightMargin = 0;

        if (mDockSide == DOCK_LEFT) {
            // 靠左：主按钮 -> 刷新 -> 关闭
            addView(mMenuButton);
            if (isRefreshVisible) {
                refreshParams.leftMargin = buttonMargin;
                mRefreshButton.setVisibility(VISIBLE);
                addView(mRefreshButton);
            }
            if (isCloseVisible) {
                closeParams.leftMargin = buttonMargin;
                mCloseButton.setVisibility(VISIBLE);
                addView(mCloseButton);
            }
        } else { // DOCK_RIGHT
            // 靠右：关闭 -> 刷新 -> 主按钮
            if (isCloseVisible) {
                mCloseButton.setVisibility(VISIBLE);
                addView(mCloseButton);
            }
            if (isRefreshVisible) {
                // Refresh gets a gap only when close sits before it; with only refresh enabled on
                // the right it has margin 0 and main gets the 8 dp gap.
                refreshParams.leftMargin = isCloseVisible ? buttonMargin : 0;
                mRefreshButton.setVisibility(VISIBLE);
                addView(mRefreshButton);
            }
            // The main button is spaced from the button before it only when at least one action
            // button is present.
            menuParams.leftMargin = (isRefreshVisible || isCloseVisible) ? buttonMargin : 0;
            addView(mMenuButton);
        }
    }

    // 处理吸附逻辑
    private void snapToDockSide(boolean animated) {
        float targetX;
        if (mDockSide == DOCK_LEFT) {
            targetX = 0;
        } else { // DOCK_RIGHT
            // With a 1080 px window and a 120 px wide view, the right dock sets translationX to
            // 960 so the right edge meets the window edge.
            targetX = mScreenWidth - getWidth();
        }

        // The animated path can be refused by animateToPosition while another animation runs or
        // when the move is under 1 px; the immediate path is not gated.
        if (animated) {
            animateToPosition(targetX, getTranslationY());
        } else {
            setTranslationX(targetX);
        }
    }


    // 获取当前窗口可用屏幕宽度和高度（适配分屏/自由窗口）
    private void updateScreenDimensions() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if(wm == null) {
            return;
        }
        // From API 30 the size comes from the current window bounds, which follow split-screen and
        // free-form windows; earlier versions use the display metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mScreenWidth = wm.getCurrentWindowMetrics().getBounds().width();
            mScreenHeight = wm.getCurrentWindowMetrics().getBounds().height();
        } else {
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            mScreenWidth = dm.widthPixels;
            mScreenHeight = dm.heightPixels;
        }
    }

    /**
     * Keeps the top edge between 0 and window height minus view height; with a 2340 px window and
     * a 120 px tall view, Y is limited to 0 through 2220.
     */
    private float clampY(float y) {
        float height = getHeight();

        float minY = 0;
        float maxY = mScreenHeight - height;

        return Math.max(minY, Math.min(maxY, y));
    }

    /**
     * Moves translation to the target over the dock duration, holding mIsAnimating until the end
     * so touches wait for the snap to finish.
     */
    private void animateToPosition(float targetX, float targetY) {
        // 如果动画正在执行，忽略新的动画请求
        if (mIsAnimating) return;
        
        // 位移太小，无需动画
        if (Math.abs(getTranslationX() - targetX) < 1f && Math.abs(getTranslationY() - targetY) < 1f) {
            // A move under 1 px on both axes is skipped, so the lock is never taken for a no-op.
            return;
        }
        
        // 标记动画开始
        mIsAnimating = true;
        
        AnimatorSet animatorSet = new AnimatorSet();
        // Start values are read now, so the animation begins from wherever the drag left the view.
        ObjectAnimator translateX = ObjectAnimator.ofFloat(this, "translationX", getTranslationX(), targetX);
        ObjectAnimator translateY = ObjectAnimator.ofFloat(this, "translationY", getTranslationY(), targetY);
        
        animatorSet.playTogether(translateX, translateY);
        animatorSet.setDuration(ANIMATION_DURATION_DOCK);
        animatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // 动画完成，解除动画锁定
                mIsAnimating = false;
            }
        });
        
        animatorSet.start();
    }

    /**
     * Rounds to the nearest pixel; at density 2.625, 8 dp becomes round(21.0) = 21 px.
     */
    private int dp2px(float dp) {
        return Math.round(dp * getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen size is refreshed before the posted fix-up so clamping and the right-edge target
        // use the new size.
        updateScreenDimensions();
        // 屏幕方向或大小变化后，调整位置并重新吸附
        post(() -> {
            // Posted so the new view size is laid out first; Y is clamped into the new height and
            // X realigned to the current dock side.
            setTranslationY(clampY(getTranslationY()));
            snapToDockSide(false);
        });
    }

    public void setMenuFlag(int menuFlag)
    {
        mMenuFlag = menuFlag;
        // While collapsed, the new flags are only stored and take effect on the next expand. While
        // expanded, the expanded state is applied again at once without animation, so a button that
        // a collapse faded out is shown at full opacity again.
        if (mIsExpanded) {
            applyStateImmediate();
        }
    }

    /**
     * A null listener is allowed; the button click handlers check for it before calling.
     */
    public void setOnMenuActionListener(OnMenuActionListener listener)
    {
        this.mActionListener = listener;
    }
}
