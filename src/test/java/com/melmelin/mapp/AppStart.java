/*
 * A Robolectric test that walks through the app's start-up on the host machine. It starts the
 * local server replacement and launches the first activity. It then keeps polling for activities
 * the app asks to start, launching each in turn and printing every screen's visible texts before
 * moving on. It stops once no new activity has been requested for SETTLE_MS, or when the overall
 * timeout passes, then prints the last screen and saves it as a PNG.
 */
package com.melmelin.mapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The start of the app on its host: starts the server replacement, launches the launcher activity (or the one named by
 * -Dactivity) as a phone's launcher would, starts each activity the app asks for, and prints each screen with its texts.
 * It taps nothing. Run: mvn -q test -Dtest=AppStart [-Dactivity=MBAMainActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * How long, in ms, with no new activity request before the run counts as settled.
     */
    private static final long SETTLE_MS = 8000;

    @Test
    public void start() throws Exception {
        // Started before any activity, since activities may make network calls during setup.
        ServerReplacement.start();
        // installed as with adb install -g: its runtime permissions are granted, so no system dialog waits for a tap
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // -Dactivity names a class in the app's activity package by its simple name; empty means
        // the launcher entry.
        String name = System.getProperty("activity", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(),
                "com.melmelin.mapp.view.activity." + (name.isEmpty() ? "UpdateActivity" : name));
        // Only the default start carries the launcher category, as a tap on the home screen icon
        // would.
        if (name.isEmpty()) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        Activity activity = launch(intent);
        long last = System.currentTimeMillis();
        // Overall limit from -Dtimeout, 120000 ms unless set.
        long end = last + Long.getLong("timeout", 120000);
        while (System.currentTimeMillis() < end) {
            ServerReplacement.waitFor(Thread::interrupted, 200); // UpdateActivity's handler interrupts the main thread
            // Robolectric records the activities the app starts instead of starting them, so each
            // recorded intent is launched here by hand.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                print(activity);
                // Earlier activities are not destroyed; the newest one is simply the one printed
                // next, and the settle timer restarts.
                activity = launch(next);
                last = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - last > SETTLE_MS) {
                break;
            }
        }
        print(activity);
        save(activity, new File(System.getProperty("buildDir", "target")));
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        // The intent's component class has to be an Activity subclass; the unchecked cast assumes
        // it.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("==> starting " + type.getSimpleName());
        // BaseActivity.setFab reads the top task, which a phone always has and Robolectric leaves empty
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = intent.getComponent();
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // setup runs create, start and resume and makes the activity visible, so its views are
        // laid out before print reads them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(Activity activity) {
        // A LinkedHashSet keeps texts in visit order and drops repeats.
        Set<String> texts = new LinkedHashSet<>();
        collect(activity.getWindow().getDecorView(), texts);
        // Only the most recent dialog is read, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("=== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        for (String text : texts) {
            System.out.println("    " + text);
        }
    }

    private static void collect(View view, Set<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so whole hidden subtrees
        // are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            // Texts are trimmed, and newlines become spaces, so each one prints on a single line.
            texts.add(((TextView) view).getText().toString().trim().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void save(Activity activity, File dir) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a root that was never measured still
        // yields a 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is start.png in -DbuildDir, target by default, and each run overwrites it.
        File png = new File(dir, "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png);
    }
}
