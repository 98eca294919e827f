package com.ralbevio.coui.dialog;

import com.ralbevio.coui.shape.CouiShape;

import java.lang.invoke.VarHandle;

public abstract class DialogButtonDefaults {
    public static final DialogButtonShape shape;

    static {
        DialogButtonShape buttonShape = new DialogButtonShape();
        buttonShape.circle = new CouiShape(999.0f, 2.0f);
        // The fence keeps the circle write ordered before the shape is published through the
        // static field.
        VarHandle.storeStoreFence();
        shape = buttonShape;
    }

    public static CouiDialogActionColors secondaryColors(boolean dark, boolean translucent) {
        // Each colour is a 32-bit value shifted into the high half, so the low 32 bits stay zero.
        // translucent affects only the surface.
        long surface = (translucent ? dark ? 872415231L : 2801795071L : dark ? 4281677109L : 4293651435L) << 32;
        return new CouiDialogActionColors(surface, (dark ? 3875536895L : 3858759680L) << 32,
                (long) (dark ? 452984831 : 335544320) << 32, (long) (dark ? 687865855 : 1107296256) << 32);
    }
}
