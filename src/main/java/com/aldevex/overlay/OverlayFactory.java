/*
 * Creates the map overlay renderer, preferring a brand-specific subclass found by class name and
 * falling back to the base renderer.
 */
package com.aldevex.overlay;

import android.content.Context;

import com.aldevex.config.BrandConfig;

import java.lang.reflect.Constructor;

public class OverlayFactory
{
    public static MapOverlayRenderer createOverlay(Context context, BrandConfig brand)
    {
        return createOverlay(context, brand, null);
    }

    public static MapOverlayRenderer createOverlay(Context context, BrandConfig brand, String fieldList)
    {
        Class<?> clazz;
        
        try
        {
            // The class must extend MapOverlayRenderer and have a public (Context, String)
            // constructor; any failure, including one thrown inside that constructor, yields the
            // base renderer.
            String factoryName = brand.getBasePackage() + ".overlay.OverlayViewFactory";
            clazz = Class.forName(factoryName);
            Constructor<?> ctor = clazz.getConstructor(Context.class, String.class);
            MapOverlayRenderer renderer = (MapOverlayRenderer) ctor.newInstance(new Object[] { context, fieldList });
            return renderer;
        }
        catch (Exception e)
        {
            return new MapOverlayRenderer(context, fieldList);
        }
    }

}
