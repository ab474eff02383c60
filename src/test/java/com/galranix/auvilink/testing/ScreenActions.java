package com.galranix.auvilink.testing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galranix.auvilink.widget.VerticalSeekBar;

import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * The start command's actions on the shown views that a click by id cannot do (AppHost.ACTIONS).
 * Fingers go to the window at the view's place, so the views above it see them as on a phone
 * (a pull to refresh, a row's swipe menu, a scroll view's drag).
 *   click ID N          clicks the N-th (0-based) shown view with that id, e.g. the N-th row's
 *   tap TEXT            clicks the shown view with that text or description (a menu button without id)
 *   swipe ID DX DY      a finger down on the view's middle, moved DX, DY pixels, held, up
 *   slide ID PERCENT    a finger moves a SeekBar's thumb to PERCENT of its range
 *   scroll ID end       a finger drags a list up until its last item shows and lets it rest there
 *   date YYYY-MM-DD     sets the date picker of the shown dialog
 */
public final class ScreenActions {

    private ScreenActions() {
    }

    public static void click(String[] a) {
        if (a.length < 3) {
            AppDriver.click(a[1]);
            return;
        }
        int id = AppDriver.id(a[1]);
        List<View> found = AppDriver.shown(v -> v.getId() == id);
        int n = Integer.parseInt(a[2]);
        if (n >= found.size()) {
            throw new IllegalArgumentException(found.size() + " shown views " + a[1]);
        }
        found.get(n).performClick();
        AppDriver.settle();
    }

    /** a[1] is the rest of the line. */
    public static void tap(String[] a) {
        List<View> found = AppDriver.shown(v -> a[1].equals(v instanceof TextView ? ((TextView) v).getText().toString() : null)
                || a[1].contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription()));
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no shown view \"" + a[1] + "\"");
        }
        View v = found.get(0);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent(); // a finger's tap goes to the clickable view around the text
        }
        v.performClick();
        AppDriver.settle();
    }

    public static void swipe(String[] a) throws ReflectiveOperationException {
        View v = AppDriver.require(a[1]);
        ShadowView.setUseRealViewAnimations(true); // run by frames(), as a phone runs them
        try {
            drag(v, v.getWidth() / 2f, v.getHeight() / 2f, Float.parseFloat(a[2]), Float.parseFloat(a[3]));
            frames(v.getRootView(), 500); // e.g. a pull to refresh ends in the spinner's animation
        } finally {
            ShadowView.setUseRealViewAnimations(false);
        }
    }

    public static void slide(String[] a) {
        SeekBar bar = (SeekBar) AppDriver.require(a[1]);
        float from = (float) bar.getProgress() / bar.getMax(), to = Float.parseFloat(a[2]) / 100;
        boolean upright = bar instanceof VerticalSeekBar; // its top end is the maximum
        int along = upright ? bar.getHeight() - bar.getPaddingTop() - bar.getPaddingBottom()
                : bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float[] xy = new float[6];
        for (int i = 0; i < 3; i++) {
            float f = from + (to - from) * i / 2;
            xy[2 * i] = upright ? bar.getWidth() / 2f : bar.getPaddingLeft() + f * along;
            xy[2 * i + 1] = upright ? bar.getPaddingTop() + (1 - f) * along : bar.getHeight() / 2f;
        }
        finger(bar, xy);
    }

    public static void scroll(String[] a) {
        AbsListView list = (AbsListView) AppDriver.require(a[1]);
        int last = list.getAdapter().getCount() - 1;
        for (int i = 0; i < 100; i++) {
            drag(list, list.getWidth() / 2f, list.getHeight() * 3 / 4f, 0, -list.getHeight() / 2f);
            if (list.getLastVisiblePosition() >= last) {
                return;
            }
        }
    }

    public static void date(String[] a) {
        String[] ymd = a[1].split("-");
        List<View> pickers = AppDriver.shown(v -> v instanceof DatePicker);
        if (pickers.isEmpty()) {
            throw new IllegalStateException("no date picker shown");
        }
        ((DatePicker) pickers.get(0)).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1,
                Integer.parseInt(ymd[2]));
        AppDriver.settle();
    }

    /** A finger down at x, y of v, moved dx, dy in ten steps, held still (so nothing flings), lifted. */
    private static void drag(View v, float x, float y, float dx, float dy) {
        float[] xy = new float[28];
        for (int i = 0; i < 14; i++) {
            xy[2 * i] = x + dx * Math.min(i, 10) / 10;
            xy[2 * i + 1] = y + dy * Math.min(i, 10) / 10;
        }
        finger(v, xy);
    }

    /**
     * The window draws frames for ms of the clock, as the screen does, setting each frame's time as
     * ViewRootImpl.draw does. Robolectric draws none and runs view animations on its own, without
     * the view's onAnimationEnd (a pull to refresh waits for it); drawn, they end as on a phone.
     */
    private static void frames(View root, long ms) throws ReflectiveOperationException {
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Field drawingTime = attachInfo.getType().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms && root.isAttachedToWindow(); t += 16) { // until the screen closes
            drawingTime.setLong(attachInfo.get(root), SystemClock.uptimeMillis());
            root.draw(canvas);
            AppDriver.mainLooper().idleFor(Duration.ofMillis(16));
            AppDriver.settle();
        }
    }

    /** A finger at these points of v (x, y pairs in v's own coordinates), delivered by v's window. */
    private static void finger(View v, float... xy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        for (int i = 0; i < xy.length; i++) {
            xy[i] += at[i % 2];
        }
        AppDriver.touch(v.getRootView(), xy);
    }
}
