package com.melmelin.mapp.mba;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmelin.mapp.R;
import com.melmelin.mapp.ServerReplacement;
import com.melmelin.mapp.Views;
import com.melmelin.mapp.database.OrmHelpler;
import com.melmelin.mapp.util.SwipeLayout;
import com.melmelin.mapp.view.activity.MBAMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What a user sees and does in the company directory. */
final class Directory {
    private Directory() {
    }

    /** Starts the directory as its launcher does and waits until its list is shown. */
    static MBAMainActivity open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server replacement runs before the directory starts loading.
        ServerReplacement.start();
        // the app's static database helper would keep an earlier test's database; this test's opens again
        Field helper = OrmHelpler.class.getDeclaredField("mOrmHelpler");
        helper.setAccessible(true);
        // The field is static, so it is set with a null target; the next getInstance opens a new
        // helper.
        helper.set(null, null);
        // ACTION_MAIN starts the directory as the launcher would.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, MBAMainActivity.class);
        // BaseActivity.setFab reads the top task, which a phone always has and Robolectric leaves empty
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MBAMainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        MBAMainActivity dir = Robolectric.buildActivity(MBAMainActivity.class, intent).setup().get();
        RecyclerView list = dir.findViewById(R.id.companyRv);
        TextView none = dir.findViewById(R.id.noDataTv);
        // The list is ready once it has rows or shows its empty text, and the loading dialog has
        // been shown and closed, within 20 s.
        if (!await(() -> (list.getChildCount() > 0 || none.isShown()) && ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing(), 20000)) throw new AssertionError("no list");
        return dir;
    }

    static boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        return ServerReplacement.waitFor(condition, ms);
    }

    /** The texts shown under root, in view order. */
    static List<String> shown(View root) {
        return Views.texts(root);
    }

    /** The row of the named company, or null. */
    static SwipeLayout row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // Only laid-out children are searched, so a company scrolled off the screen gives
            // null.
            if (((TextView) item.findViewById(R.id.title)).getText().toString().equals(name)) {
                return item.findViewById(R.id.companySwipeLayout);
            }
        }
        return null;
    }

    /** Whether the row shows a served banner (640x200) rather than the placeholder (48x24). */
    static boolean bannerShown(SwipeLayout row) {
        Bitmap b = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.companyImg)).getDrawable()).getBitmap();
        // This is integer division: 640/200 is 3 for a banner and 48/24 is 2 for the placeholder.
        return b.getWidth() / b.getHeight() == 3;
    }

    /** Whether the row marks its company as downloaded. */
    static boolean downloaded(SwipeLayout row) {
        // Child 1 of the download frame is the downloaded mark.
        return ((ViewGroup) row.findViewById(R.id.frmDownload)).getChildAt(1).getVisibility() == View.VISIBLE;
    }

    /** Taps the drawer entry that shows text. */
    static void tap(View root, String text) throws Exception {
        View v = find(root, text);
        if (v == null) throw new AssertionError("not shown: " + text + " in " + shown(root));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // The wait runs the full 800 ms so the screen can act on the tap.
        await(() -> false, 800);
    }

    private static View find(View v, String text) {
        return Views.find(v, text);
    }

    /** A finger down and up at x on the row, mid-height. */
    static void tap(View row, float x) throws Exception {
        touch(row, MotionEvent.ACTION_DOWN, x);
        touch(row, MotionEvent.ACTION_UP, x);
        await(() -> false, 300);
    }

    static void tap(View row) throws Exception {
        // The tap lands at the centre of the row.
        tap(row, row.getWidth() / 2f);
    }

    /** A finger drawn from the right edge to the left edge of the row. */
    static void swipe(View row) throws Exception {
        // The swipe starts 5 px inside the right edge so the down event falls on the row.
        float x = row.getWidth() - 5;
        touch(row, MotionEvent.ACTION_DOWN, x);
        // There are ten moves of x/10 each; with x = 1000 they reach 900, 800, … 0.
        for (int i = 1; i <= 10; i++) touch(row, MotionEvent.ACTION_MOVE, x - i * x / 10);
        // The finger lifts at the left edge, where the last move ended.
        touch(row, MotionEvent.ACTION_UP, 0);
        await(() -> false, 500);
    }

    private static void touch(View row, int action, float x) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with no meta keys, at mid-height.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, row.getHeight() / 2f, 0);
        row.dispatchTouchEvent(e);
        // The event goes back to the pool; nothing holds it after dispatch.
        e.recycle();
    }

    /** The next activity the app starts, or null. */
    static Intent next() throws Exception {
        final Intent[] next = new Intent[1];
        // This waits up to 3 s, which covers starts the app posts with a delay.
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 3000);
        return next[0];
    }

    /** The next activity the app starts, checked to be of the given type. */
    static Intent started(Class<?> type) throws Exception {
        Intent next = next();
        // A missing intent, or one without a component, fails here and names what was started.
        if (next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + next + ", not " + type.getSimpleName());
        }
        return next;
    }
}
