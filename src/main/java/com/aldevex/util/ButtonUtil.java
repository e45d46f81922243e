/*
 * Decides from the brand config and the listing annotation whether a listing shows its button of
 * each kind.
 */
package com.aldevex.util;

import com.aldevex.config.BrandConfig;
import com.aldevex.search.HomeAnnotation;

/**
 * Whether a listing's hide, share or favorite button is offered.
 */
public class ButtonUtil {

    public enum Type {
        Hide,
        Share,
        Favorite
    }

    /**
     * False for no listing or a map cluster (many listings under one pin), or when the brand turns
     * the button off (brand key "mraDisable<Type>Button", e.g. mraDisableShareButton).
     */
    public static boolean isButtonEnabled(BrandConfig config, HomeAnnotation annotation, Type type) {
        if (annotation == null || annotation.isCluster()) {
            return false;
        }
        // The key is built from the constant name, so Type.Favorite reads
        // "mraDisableFavoriteButton"; renaming a constant changes the key that is read.
        return !config.getBoolean("mraDisable" + type.name() + "Button");
    }
}
