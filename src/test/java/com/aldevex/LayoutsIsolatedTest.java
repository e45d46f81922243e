/*
 * One Robolectric test that inflates every layout id found as a public field of LayoutRes, inside
 * a context themed with AppTheme. Failures are collected instead of stopping at the first, so one
 * run lists every layout that does not inflate.
 */
package com.aldevex;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout that the code inflates (LayoutRes) inflates in the app's theme, its custom views included. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsIsolatedTest {

    @Test
    public void everyLayoutInflates() throws IllegalAccessException {
        // Themed wrapper, so theme attributes used by layouts and custom views resolve as they do
        // in the app.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failed = new ArrayList<>();
        for (Field field : LayoutRes.class.getFields()) {
            try {
                // Each layout is attached to a fresh FrameLayout, so its root layout params
                // resolve against a parent. getInt(null) reads the static id.
                inflater.inflate(field.getInt(null), new FrameLayout(context), true);
            } catch (RuntimeException e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        // Comparing with an empty list makes the failure message print every collected layout and
        // exception.
        assertEquals(new ArrayList<String>(), failed);
    }
}
