package com.aldevex.adapters;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator of the results list whose animations can be switched off (then rows change at
 * once, e.g. while the column count changes).
 */
public class ListItemAnimator extends DefaultItemAnimator {

    private final long addDuration = getAddDuration();
    private final long removeDuration = getRemoveDuration();
    private final long moveDuration = getMoveDuration();
    private final long changeDuration = getChangeDuration();

    public void setChangeAnimationsEnabled(boolean enabled) {
        setSupportsChangeAnimations(enabled);
    }

    public void setAnimationsEnabled(boolean enabled) {
        setAddDuration(enabled ? addDuration : 0);
        setRemoveDuration(enabled ? removeDuration : 0);
        setMoveDuration(enabled ? moveDuration : 0);
        setChangeDuration(enabled ? changeDuration : 0);
    }
}
