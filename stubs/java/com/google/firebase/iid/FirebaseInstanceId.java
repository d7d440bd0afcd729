// Stand-in for Firebase Instance ID's FirebaseInstanceId: the token is a random UUID kept in the app's SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Shares one instance whose task reads or creates the token under a lock, unlike Firebase, which
 * obtains tokens from its servers.
 */
public final class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<InstanceIdResult>() {
            @Override
            protected InstanceIdResult compute(Context context) {
                synchronized (sInstance) {
                    SharedPreferences prefs = context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
                    String token = prefs.getString("token", null);
                    if (token == null) {
                        token = UUID.randomUUID().toString();
                        prefs.edit().putString("token", token).commit();
                    }
                    return new InstanceIdResult(token);
                }
            }
        };
    }
}
