/*
 * Robolectric tests for ViewCompat that build views, a display and an activity on the test
 * Application, then check each helper through the framework's own getters. Some checks compare
 * against what the framework reports, such as the real display size or the system dimen resources,
 * so they follow whatever the Robolectric SDK supplies. Others pin fixed values, like the status
 * bar fallback of 24. The unbind and WebView tests also pass null to show the helper returns
 * without throwing. Each test builds its own objects, so the tests share only the Application.
 */
package jp.co.evbelio.android.plushome.lib.v3.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

/**
 * {@link ViewCompat} のテスト.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewCompatTest {

    /**
     * アプリ.
     */
    private final Application mApplication = RuntimeEnvironment.getApplication();

    /**
     * V1：ViewGroup と子のリスナー、背景、Drawable を外します. null は無視します.
     */
    @Test
    public void unbindWithAllViewsClearsChildren() {
        final FrameLayout Group = new FrameLayout(mApplication);
        final TextView Text = new TextView(mApplication);
        final ImageView Image = new ImageView(mApplication);
        // Every kind of state the unbind is expected to clear is set first: backgrounds on the
        // group and a child, a click listener, two of the four compound drawables and an image
        // drawable.
        Group.setBackground(new ColorDrawable());
        Text.setBackground(new ColorDrawable());
        Text.setOnClickListener(aView -> { });
        Text.setCompoundDrawables(new ColorDrawable(), null, new ColorDrawable(), null);
        Image.setImageDrawable(new ColorDrawable());
        Group.addView(Text);
        Group.addView(Image);

        // Text and Image are reached only through the group, so the assertions on them show the
        // helper walks into child views. The null call must simply return.
        ViewCompat.unbindWithAllViews(Group);
        ViewCompat.unbindWithAllViews(null);

        assertNull(Group.getBackground());
        assertNull(Text.getBackground());
        assertFalse(Text.hasOnClickListeners());
        // getCompoundDrawables gives four slots (left, top, right, bottom), and each must be null
        // afterwards, including the two that were set.
        for (final Drawable Compound : Text.getCompoundDrawables()) {
            assertNull(Compound);
        }
        assertNull(Image.getDrawable());
    }

    /**
     * V1：WebView を親から外して破棄し、ログを残します. null は無視します.
     */
    @Test
    public void destroyWebViewRemovesAndDestroys() {
        final FrameLayout Parent = new FrameLayout(mApplication);
        final WebView Web = new WebView(mApplication);
        // The WebView gets a parent so the test can see it detached, with the child count falling
        // from 1 to 0.
        Parent.addView(Web);

        ViewCompat.destroyWebView(Web);
        ViewCompat.destroyWebView(null);

        assertEquals(0, Parent.getChildCount());
        assertTrue(shadowOf(Web).wasDestroyCalled());
        // The first entry under ViewCompat.TAG must be the method's own name, the form of message
        // that Log.d in this library writes for its caller.
        assertEquals("destroyWebView", ShadowLog.getLogsForTag(ViewCompat.TAG).get(0).msg);
    }

    /**
     * V2：画面の実サイズと、システムまたはライブラリのバーの高さ.
     */
    @Test
    public void screenAndBarSizes() {
        final Display Screen = mApplication.getSystemService(WindowManager.class).getDefaultDisplay();
        final Point Real = new Point();
        Screen.getRealSize(Real);
        final Point Size = new Point();
        // Both overloads must match Display.getRealSize, the full display size, not the usable
        // size.
        ViewCompat.getSize(Screen, Size);
        assertEquals(Real, Size);
        assertEquals(Real, ViewCompat.getSize(Screen));

        final Resources System = mApplication.getResources();
        assertEquals(System.getDimensionPixelSize(
                System.getIdentifier("status_bar_height", "dimen", "android")), ViewCompat.getStatusBarHeight(System));
        assertEquals(System.getDimensionPixelSize(
                System.getIdentifier("navigation_bar_height", "dimen", "android")), ViewCompat.getNavigationBarHeight(System));

        // システムのリソースがない場合.
        final Resources Library = new Resources(System.getAssets(), System.getDisplayMetrics(), System.getConfiguration()) {
            @Override
            public int getIdentifier(final String aName, final String aType, final String aPackage) {
                return 0;
            }
        };
        assertEquals(24, ViewCompat.getStatusBarHeight(Library));
        assertEquals(0, ViewCompat.getNavigationBarHeight(Library));
    }

    /**
     * V2：実サイズと利用可能サイズの差がナビゲーションバーの高さの場合のみ表示中とします.
     */
    @Test
    public void hasNavigationBarOnDisplayComparesSizes() {
        final Display Screen = mApplication.getSystemService(WindowManager.class).getDefaultDisplay();
        final ShadowDisplay Shadow = shadowOf(Screen);
        final Resources System = mApplication.getResources();
        // Real and usable sizes are equal, 400 by 800, so no bar takes space and the result must
        // be false.
        Shadow.setWidth(400);
        Shadow.setRealWidth(400);
        Shadow.setHeight(800);
        Shadow.setRealHeight(800);
        assertFalse(ViewCompat.hasNavigationBarOnDisplay(Screen, System));

        // The real height now exceeds the usable height by exactly getNavigationBarHeight, so the
        // check must flip to true.
        Shadow.setRealHeight(800 + ViewCompat.getNavigationBarHeight(System));
        assertTrue(ViewCompat.hasNavigationBarOnDisplay(Screen, System));
    }

    /**
     * V3：先頭への設定と、末尾のみの置き換え.
     */
    @Test
    public void compoundDrawables() {
        final TextView Text = new TextView(mApplication);
        final Drawable Start = new ColorDrawable();
        final Drawable Top = new ColorDrawable();
        final Drawable Bottom = new ColorDrawable();
        final Drawable End = new ColorDrawable();

        ViewCompat.setCompoundDrawablesToStart(Text, Start, false);
        // Relative slots run start, top, end, bottom, so index 0 is the start side.
        assertSame(Start, Text.getCompoundDrawablesRelative()[0]);

        // All four slots are filled first so the test can see that masking to the end replaces
        // index 2 and leaves start, top and bottom untouched.
        Text.setCompoundDrawablesRelative(Start, Top, new ColorDrawable(), Bottom);
        ViewCompat.maskCompoundDrawableToEnd(Text, End, false);
        final Drawable[] Now = Text.getCompoundDrawablesRelative();
        assertSame(Start, Now[0]);
        assertSame(Top, Now[1]);
        assertSame(End, Now[2]);
        assertSame(Bottom, Now[3]);
    }

    /**
     * V4：互換の呼び出し.
     */
    @Test
    public void compatCalls() {
        final ActivityController<Activity> Controller = Robolectric.buildActivity(Activity.class).setup();
        final Activity Screen = Controller.get();
        // A null activity counts as destroyed. A freshly set-up activity does not count until
        // Controller.destroy runs at the end.
        assertTrue(ViewCompat.isDestroyed(null));
        assertFalse(ViewCompat.isDestroyed(Screen));
        // The inflater must be bound to the Application context, not to the activity passed in.
        assertSame(mApplication, ViewCompat.getSelectableItemBackgroundInflater(Screen).getContext());

        final TextView Text = new TextView(Screen);
        final Drawable Background = new ColorDrawable();
        ViewCompat.setBackground(Text, Background);
        assertSame(Background, Text.getBackground());

        // A one-element array lets the lambda record a call, since captured locals must be
        // effectively final.
        final boolean[] Called = {false};
        final ViewTreeObserver.OnGlobalLayoutListener Listener = () -> Called[0] = true;
        Text.getViewTreeObserver().addOnGlobalLayoutListener(Listener);
        // Dispatching after removal proves the listener is gone. If removal failed, Called[0]
        // would become true.
        ViewCompat.removeGlobalOnLayoutListener(Text.getViewTreeObserver(), Listener);
        Text.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(Called[0]);

        Text.setTypeface(Typeface.DEFAULT_BOLD);
        ViewCompat.resetTypeFace(Text);
        assertNotEquals(Typeface.DEFAULT_BOLD, Text.getTypeface());

        // Two consecutive ids must differ.
        assertNotEquals(ViewCompat.generateViewId(), ViewCompat.generateViewId());

        Controller.destroy();
        assertTrue(ViewCompat.isDestroyed(Screen));
    }
}
