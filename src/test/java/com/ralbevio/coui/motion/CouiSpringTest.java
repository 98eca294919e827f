/*
 * A single Robolectric test that animates a CouiSpring from 0 to 100 on the main looper. It
 * records the highest value passed to the update callback and whether the end callback ran, then
 * checks for overshoot and a settled final position.
 */
package com.ralbevio.coui.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CouiSpringTest {
    /** Damping 0.6 is taken from 1 (ratio 0.4, about 25% overshoot), then the spring settles on 100. */
    @Test
    public void springOvershootsThenSettlesOnTheTarget() {
        CouiSpring spring = new CouiSpring(0f, 1f, () -> Unit.INSTANCE);
        // One-element arrays let the lambdas write results, since Java lambdas capture only
        // effectively final locals.
        float[] highest = {0f};
        boolean[] ended = {false};
        spring.animateTo(100f, 0.5f, 0.6f, 0.01f, null,
                value -> { highest[0] = Math.max(highest[0], value); return Unit.INSTANCE; },
                () -> { ended[0] = true; return Unit.INSTANCE; });
        // Three simulated seconds of frames must be enough for the spring to finish and call its
        // end callback.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue("ended", ended[0]);
        // A peak above 115 means the value went more than 15% past the target of 100.
        assertTrue("overshoot " + highest[0], highest[0] > 115f);
        assertEquals(100f, spring.getPosition().getFloatValue(), 0.01f);
    }
}
