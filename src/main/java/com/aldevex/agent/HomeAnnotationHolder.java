/*
 * Holds one lazily created instance storing a single list of home annotations, so code that sets
 * the list and code that reads it share the same reference.
 */
package com.aldevex.agent;

import com.aldevex.search.HomeAnnotation;

import java.util.List;

public class HomeAnnotationHolder {
    private static HomeAnnotationHolder instance = null;
    private List<HomeAnnotation> homeAnnotations;

    public static HomeAnnotationHolder getInstance() {
        if (instance == null)
            instance = new HomeAnnotationHolder();
        return instance;
    }

    public void setHomeAnnotations(List<HomeAnnotation> annotations) {
        homeAnnotations = annotations;
    }

    /**
     * Null until a list is set.
     */
    public List<HomeAnnotation> getHomeAnnotations() {
        return homeAnnotations;
    }

}
