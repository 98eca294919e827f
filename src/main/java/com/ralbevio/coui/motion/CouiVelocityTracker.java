/*
 * Turns a pointer position, packed as two float bit patterns, into a short-lived MotionEvent and
 * feeds it to tracker, which, like downTime, must be set first.
 */
package com.ralbevio.coui.motion;

import android.view.MotionEvent;
import android.view.VelocityTracker;

public final class CouiVelocityTracker {
    public VelocityTracker tracker;
    public long downTime;

    /** position 为打包的 Offset：高 32 位为 x，低 32 位为 y。 */
    public void addMovement(long uptimeMillis, int action, long position) {
        float x = Float.intBitsToFloat((int) (position >> 32));
        // The mask keeps only the low 32 bits, which hold y.
        float y = Float.intBitsToFloat((int) (position & 0xFFFF_FFFFL));
        MotionEvent event = MotionEvent.obtain(
                downTime,
                uptimeMillis,
                action,
                x,
                y,
                0
        );
        try {
            tracker.addMovement(event);
        } finally {
            // finally returns the pooled event even when addMovement throws, for example on a null
            // tracker.
            event.recycle();
        }
    }
}
