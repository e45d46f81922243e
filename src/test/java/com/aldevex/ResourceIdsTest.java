/*
 * Checks, under Robolectric, that each static int field of several id-holder classes equals the id
 * the app's resource table gives for a resource of the same name and type. checkAgainstTable walks
 * one holder's fields and counts the names the table defines. The test calls it once per holder
 * and type, then bounds each count.
 */
package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The first commit's id classes hold fixed numbers; public.xml pins them, so each name that the build
 * defines must resolve to exactly that number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    /**
     * Names the table lacks (getIdentifier returns 0) are skipped, not failed, so the result
     * counts only the fields actually compared.
     */
    private static int checkAgainstTable(Class<?> holder, String type) throws IllegalAccessException {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int defined = 0;
        for (Field field : holder.getDeclaredFields()) {
            // Instance fields and non-int statics are skipped; getInt(null) below works only on a
            // static field.
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) {
                continue;
            }
            int id = res.getIdentifier(field.getName(), type, "com.aldevex");
            if (id != 0) {
                assertEquals(holder.getSimpleName() + "." + field.getName(), id, field.getInt(null));
                defined++;
            }
        }
        return defined;
    }

    @Test
    public void pinnedIdsMatchTheResourceTable() throws IllegalAccessException {
        // A wrong type string or package would make every lookup return 0, so no assertion would
        // run. The minimum counts catch that. Menu and array counts are exact.
        assertTrue(checkAgainstTable(StringResources.class, "string") > 300);
        assertTrue(checkAgainstTable(ColorResources.class, "color") > 40);
        assertTrue(checkAgainstTable(AppConfigResources.class, "bool") >= 7);
        assertTrue(checkAgainstTable(AnimationResources.class, "animator") >= 4);
        assertTrue(checkAgainstTable(DimenResources.class, "integer") >= 1);
        assertEquals(3, checkAgainstTable(MenuResources.class, "menu"));
        assertEquals(2, checkAgainstTable(PropertySortResources.class, "array"));
    }
}
