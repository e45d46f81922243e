/*
 * Callbacks that report minutes for a commute type, then signal completion.
 */
package com.aldevex.commutetime;

import com.aldevex.commute.constants.CommuteType;

public interface CommuteTaskListener {

    void onLoadResult(int minutes, CommuteType type);
    void onLoadFinished();
}
