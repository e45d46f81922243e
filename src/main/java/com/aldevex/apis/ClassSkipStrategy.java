package com.aldevex.apis;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Gson exclusion that skips both the class itself and any field whose declared class equals it.
 */
public class ClassSkipStrategy implements ExclusionStrategy {
    private final Class<?> excludedClass;
    
    public ClassSkipStrategy(Class<?> excludedClass) {
        this.excludedClass = excludedClass;
    }
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        // The class that declares the field is compared with the excluded class; a match means the field is skipped.
        return excludedClass.equals(f.getDeclaringClass());
    }
    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return excludedClass.equals(clazz);
    }
}
