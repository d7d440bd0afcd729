package com.melmelin.mapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * What the tests read off the screens, and the signature an installed app has.
 */
public final class Views {
    private Views() {
    }

    /** The visible texts under root, in view order. */
    public static List<String> texts(View root) {
        // Depth-first order with duplicates kept, unlike AppStart's set.
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    public static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static void collect(View v, List<String> out) {
        // Only the view's own visibility is checked, but the recursion stops at a hidden parent.
        // Texts are not trimmed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The visible view under root showing text, or null. */
    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // An exact, case-sensitive match. The first one in depth-first order wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** LoginActivity logs the package signature, which an installed app has and Robolectric gives none. */
    public static void sign() {
        Context app = RuntimeEnvironment.getApplication();
        // Changes the package info Robolectric holds, so it lasts for the rest of the test. Call
        // it before LoginActivity starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b")};
    }
}
