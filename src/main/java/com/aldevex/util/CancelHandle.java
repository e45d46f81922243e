/*
 * Lets long-running code poll whether its caller has cancelled the work.
 */
package com.aldevex.util;

/** Something whose work can be cancelled, asked by the code doing the work. */
public interface CancelHandle {
    boolean isCancelled();
}
