package com.melmelin.mapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.melmelin.mapp.database.OrmHelpler;
import com.melmelin.mapp.view.activity.MainActivity;
import com.melmelin.mapp.view.activity.UpdateActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Fills a test's fresh app data the way the app does: the launcher's sync against the server replacement.
 */
public final class AppData {
    private AppData() {
    }

    /** Runs UpdateActivity as launched until it starts MainActivity; returns that intent. */
    public static Intent sync() throws Exception {
        return sync(new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class));
    }

    /** Runs UpdateActivity with the given intent until it starts MainActivity; returns that intent. */
    public static Intent sync(Intent intent) throws Exception {
        // Started before UpdateActivity so its sync requests reach the replacement server.
        ServerReplacement.start();
        // Each test has a fresh data dir, but the app's static database helper would keep the last test's database
        Field helper = OrmHelpler.class.getDeclaredField("mOrmHelpler");
        helper.setAccessible(true);
        helper.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        final Intent[] started = new Intent[1];
        // Polls for up to 60000 ms (one minute), then fails the test.
        assertTrue("the sync reached MainActivity", ServerReplacement.waitFor(() -> {
            Thread.interrupted(); // UpdateActivity's handler interrupts the main thread (its own looper on a phone)
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Other started activities are drained and ignored; only MainActivity ends the wait.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        }, 60000));
        // UpdateActivity is torn down so it does not keep running into the test.
        controller.pause().stop().destroy();
        // BaseActivity.setFab reads the top task, which a phone always has and Robolectric leaves empty
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The fake top task points at MainActivity, the activity the sync launched.
        task.topActivity = started[0].getComponent();
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        return started[0];
    }
}
