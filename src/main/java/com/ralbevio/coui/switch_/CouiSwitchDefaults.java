package com.ralbevio.coui.switch_;

import com.ralbevio.coui.shape.CouiCapsuleShape;

/**
 * Defaults for CouiSwitch; the track uses a capsule shape.
 */
public abstract class CouiSwitchDefaults {

    /**
     * This is a shared singleton, so every reader gets the same capsule instance.
     */
    public static final CouiCapsuleShape shape = CouiCapsuleShape.INSTANCE;
}
