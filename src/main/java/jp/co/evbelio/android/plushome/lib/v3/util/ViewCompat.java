/*
 * Provides static helpers for Android views and displays: detaching listeners, drawables and
 * animations from a whole view tree, tearing down a WebView, reading the real and usable screen
 * sizes and system bar heights, and handing out view IDs. The class cannot be instantiated, and
 * its only mutable state is the atomic counter read by generateUniqueViewId. unbindWithAllViews
 * walks a tree depth-first through ViewGroup children. hasNavigationBarOnDisplay combines
 * getRealSize, Display.getSize and getNavigationBarHeight to reach its answer, while most other
 * methods forward to a single platform call.
 */
package jp.co.evbelio.android.plushome.lib.v3.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.concurrent.atomic.AtomicInteger;

import jp.co.evbelio.android.plus_theme.R;

/**
 * Keep stops code shrinkers from removing or renaming this class and its members.
 */
@Keep
@SuppressWarnings("WeakerAccess")
public final class ViewCompat {

    /**
     * ログ出力時のタグ.
     */
    public static final String TAG = ViewCompat.class.getName();

    /**
     * {@link View#generateViewId()} の独自実装用のIDカウンタ.
     */
    private static final AtomicInteger viewIdGenerator = new AtomicInteger(0x00000001);

    /**
     * インスタンス生成不可能.
     */
    private ViewCompat() {
    }

    /**
     * {@link ViewTreeObserver.OnGlobalLayoutListener} を解除します.
     *
     * @param aViewTreeObserver       {@link ViewTreeObserver} 型
     * @param aOnGlobalLayoutListener 解除するリスナー
     */
    public static void removeGlobalOnLayoutListener(
            final ViewTreeObserver aViewTreeObserver,
            final ViewTreeObserver.OnGlobalLayoutListener aOnGlobalLayoutListener
    ) {
        // Forwards straight to the observer, so a null observer throws NullPointerException here.
        aViewTreeObserver.removeOnGlobalLayoutListener(aOnGlobalLayoutListener);
    }

    /**
     * {@link View#setBackground(Drawable)} の互換実装.
     *
     * @param aView       {@link View} 型
     * @param aDrawable   {@link Drawable} 型
     */
    public static void setBackground(@NonNull final View aView, @Nullable final Drawable aDrawable) {
        aView.setBackground(aDrawable);
    }

    /**
     * {@link Activity#isDestroyed()} の互換実装.
     * nullの場合も破棄済みとして扱います.
     * @param aActivity Activity.
     * @return { true | false }*/
    public static boolean isDestroyed(final Activity aActivity) {
        // A null activity counts as destroyed, so callers can guard UI work with one check instead
        // of a separate null test.
        if(aActivity == null) {
            return true;
        }

        if(aActivity.isDestroyed()) {
            return true;
        }

        return false;
    }

    /**
     * {@link View#onDetachedFromWindow()}/{@link View#onDetachedFromWindow()}にてreference系の参照を外す.
     * ViewGroupの場合は子Viewにも再帰的に適用します.
     *
     * @param aView     View 型.
     */
    public static void unbindWithAllViews(@Nullable final View aView) {
        // Null input returns quietly, which also ends the recursion for empty child slots.
        if (aView == null) { return; }

        // リスナー等の参照を外す.
        {
            // Clearing the drawable callback stops the drawable from holding a reference back to
            // this view; a FloatingActionButton has its callback cleared but keeps its background
            // drawable.
            final Drawable Background = aView.getBackground();
            if (Background != null) {
                Background.setCallback(null);
                if (!(aView instanceof FloatingActionButton)) {
                    setBackground(aView, null);
                }
            }

            aView.setOnFocusChangeListener(null);

            // AdapterView throws a RuntimeException from setOnClickListener, so that view type is
            // skipped here.
            if (!(aView instanceof AdapterView)) {
                aView.setOnClickListener(null);
            }

            aView.setOnCreateContextMenuListener(null);
            aView.setOnKeyListener(null);
            aView.setOnLongClickListener(null);
            aView.setOnTouchListener(null);
            aView.removeCallbacks(null);

            // The animation's listener is cleared before cancel(), so cancelling has no listener
            // left to notify, and clearAnimation then detaches the animation from the view.
            final Animation animation = aView.getAnimation();
            if (animation != null) {
                animation.setAnimationListener(null);
                animation.cancel();
            }
            aView.clearAnimation();

            // The context-click and scroll-change listener setters only exist from API 23, so they
            // are guarded by the SDK check.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                aView.setOnContextClickListener(null);
                aView.setOnScrollChangeListener(null);

            }

            aView.setStateListAnimator(null);

            aView.setOnApplyWindowInsetsListener(null);

            aView.setOnHoverListener(null);
            aView.setOnGenericMotionListener(null);

            aView.setOnDragListener(null);

            aView.setOnSystemUiVisibilityChangeListener(null);

            aView.removeOnAttachStateChangeListener(null);

            aView.removeOnLayoutChangeListener(null);
        }

        // Check View Type.
        if (aView instanceof ViewGroup) {
            final ViewGroup Group = (ViewGroup)aView;
            // The child count is read once before the loop, and each child goes through the full
            // unbind, including its own children.
            final int Count = Group.getChildCount();
            for (int i = 0; i < Count; i++) {
                final View SubView = Group.getChildAt(i);
                if (SubView != null) {
                    unbindWithAllViews(SubView);
                }
            }
        }
        else if (aView instanceof TextView) {
            final TextView TargetView = (TextView)aView;
            final Drawable[] CompoundDrawables = TargetView.getCompoundDrawables();
            if (CompoundDrawables.length > 0) {
                for (final Drawable CompoundDrawable : CompoundDrawables) {
                    if (CompoundDrawable != null) {
                        CompoundDrawable.setCallback(null);
                    }
                }
                // Once every callback is cleared, all four compound slots (left, top, right,
                // bottom) are emptied.
                TargetView.setCompoundDrawables(null, null, null, null);
            }
        }
        else if (aView instanceof ImageView) {
            final ImageView TargetView = (ImageView)aView;
            final Drawable NowDrawable = TargetView.getDrawable();
            if (NowDrawable != null) {
                // The callback is detached before the drawable is removed from the ImageView.
                NowDrawable.setCallback(null);
                TargetView.setImageDrawable(null);
            }
        }
    }

    /**
     * <p>
     * WebViewの読み込みを停止し、リスナーを外して親から取り除いた上で破棄します.
     * </p>
     *
     * @param aWebView 破棄するWebView
     */
    public static void destroyWebView(final WebView aWebView) {
        // A null WebView returns before anything is logged.
        if(aWebView == null) {
            return;
        }

        Log.d(TAG);

        // Teardown order is: stop loading, drop the clients and listeners, remove child views,
        // detach from the parent, and destroy last. Any Throwable is logged and swallowed, so a
        // failure part way through skips the remaining steps.
        try {
            aWebView.stopLoading();
            aWebView.setWebChromeClient(null);
            aWebView.setWebViewClient(null);
            aWebView.setDownloadListener(null);
            aWebView.setOnHierarchyChangeListener(null);
            aWebView.setAnimation(null);

            aWebView.removeAllViews();

            final ViewParent parent = aWebView.getParent();
            if(parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(aWebView);
            }

            aWebView.destroy();
        } catch(Throwable e) {
            Log.e(TAG, e);
        }
    }

    /**
     * 表示スペースをポイントの形式で取得するメソッド.
     *
     * @param aDisplay 表示スペースを保持するDisplay.
     * @return 表示スペースをポイントの形式で表すPoint.
     */
    public static Point getSize(final Display aDisplay) {
        // Allocates a fresh Point and fills it through the two-argument overload.
        final Point DisplaySize = new Point();
        getSize(aDisplay, DisplaySize);
        return DisplaySize;
    }

    /**
     * 表示スペースをポイントの形式で格納するメソッド.
     *
     * @param aDisplay 表示スペースを保持するDisplay.
     * @param aSize 表示スペースを格納するポイント.
     */
    public static void getSize(final Display aDisplay, final Point aSize) {
        // getRealSize reports the full display size without subtracting system decorations, unlike
        // Display.getSize.
        aDisplay.getRealSize(aSize);
    }

    /**
     * Displayクラスからスクリーンサイズを取得します.<br>
     * 実サイズと同じ値を範囲としても返します.
     * .
     * @param aDisplay Display
     * @return 取得結果 Pair
     */
    @NonNull
    static Pair<Point, Point> getSizeRange(Display aDisplay) {
        // Real.
        final Point NowSize = new Point();
        // The range point is a separate copy with the same values, so changing one member of the
        // returned pair does not change the other.
        aDisplay.getRealSize(NowSize);

        // Range.
        final Point NowRangeSize = new Point(NowSize);

        // Return.
        return new Pair<>(NowSize, NowRangeSize);
    }

    /**
     * ステータスバーの高さを取得します.<br>
     * リソースが見つからない場合はデフォルト値を返します.
     * .
     * @param aResources {@link Resources} 型
     * @return ステータスバーの高さ
     */
    public static int getStatusBarHeight(@NonNull final Resources aResources) {
        // getIdentifier returns 0 when the platform has no such dimension; in that case the app's
        // own default dimension is used instead.
        final int ResourceId = aResources.getIdentifier("status_bar_height", "dimen", "android");
        if (ResourceId == 0) {
            return aResources.getDimensionPixelSize(R.dimen.status_bar_height_default);
        }
        return aResources.getDimensionPixelSize(ResourceId);
    }

    /**
     * ナビゲーションバーの高さを取得します..<br>
     *
     * @param aResources {@link Resources} 型
     * @return ナビゲーションバーの高さ（取得できない場合は0）
     */
    public static int getNavigationBarHeight(@NonNull final Resources aResources) {
        // Stays 0 when the platform dimension cannot be found, so callers cannot tell an unknown
        // height from a bar of zero height.
        int result = 0;
        final int ResourceId = aResources.getIdentifier(
                "navigation_bar_height",
                "dimen",
                "android"
        );
        if (ResourceId != 0) {
            result = aResources.getDimensionPixelSize(ResourceId);
        }
        return result;
    }

    /**
     * ナビゲーションバーが表示されているかどうかを判定します.<br>
     * 実スクリーンサイズと利用可能サイズの差がナビゲーションバーの高さと一致するかで判定します.
     * .
     * @param aDisplay {@link Display} 型
     * @param aResources {@link Resources} 型
     * @return 表示されている場合true
     */
    public static boolean hasNavigationBarOnDisplay(
            @NonNull final Display aDisplay,
            @NonNull final Resources aResources
    ) {
        // A bar counts as shown only when the gap between the real and usable sizes, on either
        // axis, equals the bar height exactly. For example, with a real size of 1080x2400, a
        // usable size of 1080x2274 and a bar height of 126, 2274 + 126 = 2400 gives true. A bar
        // height of 0, or a gap of any other size, gives false.
        boolean onDisplay = false;
        // スクリーンの高さを取得
        final Point Screen = new Point();
        getRealSize(aDisplay, Screen);
        // 利用可能のスクリーンの高さを取得
        final Point UsableScreen = new Point();
        aDisplay.getSize(UsableScreen);
        // ナビゲーションの高さを取得
        final int NavigationHeight = getNavigationBarHeight(aResources);
        // 比較
        if(NavigationHeight > 0
                && (UsableScreen.x + NavigationHeight == Screen.x
                || UsableScreen.y + NavigationHeight == Screen.y)) {
            onDisplay = true;
        }
        return onDisplay;
    }

    /**
     * Displayクラスからスクリーンサイズを取得します.
     * @param aDisplay Display
     * @param aPoint   Point
     */
    private static void getRealSize(final Display aDisplay, final Point aPoint) {
        // Kept separate from the public getSize so this class reads the real size through one
        // private path.
        aDisplay.getRealSize(aPoint);
    }

    /**
     * {@link TextView#setCompoundDrawablesRelativeWithIntrinsicBounds(Drawable, Drawable, Drawable, Drawable)}
     * で先頭にDrawableを設定します.
     *
     * @param aTextView   {@link TextView} 型
     * @param aDrawable   {@link Drawable} 型
     * @param aAutosizing 未使用
     */
    public static void setCompoundDrawablesToStart(
            @NonNull final TextView aTextView,
            @NonNull final Drawable aDrawable,
            final boolean aAutosizing
    ) {
        // Puts the drawable in the start slot (left in LTR layouts, right in RTL), clears the
        // other three slots, and sizes each bound from its intrinsic size.
        aTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                aDrawable,
                null,
                null,
                null
        );
    }

    /**
     * {@link TextView#setCompoundDrawablesRelativeWithIntrinsicBounds(Drawable, Drawable, Drawable, Drawable)}
     * で末尾のDrawableのみを置き換えます.
     *
     * @param aTextView   {@link TextView} 型
     * @param aNextDrawable {@link Drawable} 型
     * @param aIsAutosizing 未使用
     */
    public static void maskCompoundDrawableToEnd(
            @NonNull final TextView aTextView,
            @NonNull final Drawable aNextDrawable,
            final boolean aIsAutosizing
    ) {
        // getCompoundDrawablesRelative returns the slots in the order start, top, end, bottom.
        // Only index 2 (end) is replaced; the other three are passed back as they were.
        final Drawable[] CurrentDrawables = aTextView.getCompoundDrawablesRelative();

        // Replace.
        aTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                CurrentDrawables[0],
                CurrentDrawables[1],
                aNextDrawable,
                CurrentDrawables[3]
        );
    }

    /**
     * {@link TextView#setTypeface(Typeface)} の互換実装（defaultに戻す）.
     *
     * @param aTextView   {@link TextView} 型
     */
    public static void resetTypeFace(@NonNull final TextView aTextView) {
        // A null typeface makes the TextView fall back to its default font.
        aTextView.setTypeface(null);
    }

    /**
     * アプリケーションコンテキストから生成したLayoutInflaterを返します.
     * .
     * @param aContext 対象のActivity
     * @return LayoutInflater LayoutInflater
     */
    @NonNull
    public static LayoutInflater getSelectableItemBackgroundInflater(
            @NonNull final Activity aContext
    ) {
        // The inflater is built from the application context, so views it inflates take the
        // application's theme rather than the activity's.
        return LayoutInflater.from(aContext.getApplicationContext());
    }

    /**
     * {@link View#generateViewId()} の互換実装.
     *
     * @return id
     */
    public static int generateViewId() {
        // Delegates to the platform, which hands out IDs that do not clash with resource IDs.
        return View.generateViewId();
    }

    /**
     * Lock-free counter: it reads the value, computes the next one, and retries until
     * compareAndSet succeeds, so concurrent callers never receive the same ID. The value from
     * before the increment is returned, so the first call gives 1. When the counter reaches
     * 0x00FFFFFF, that value is returned and the counter wraps to 1.
     */
    private static int generateUniqueViewId() {
        for (;;) {
            final int result = viewIdGenerator.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (viewIdGenerator.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

}
