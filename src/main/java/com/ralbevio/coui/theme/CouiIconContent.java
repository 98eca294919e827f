/*
 * Holds the arguments of a CouiIcon_ww6aTOc_2 call (modifier, vector image, description, tint and
 * changed mask) in public fields and, when invoked with a composer, repeats that call and returns
 * Unit.
 */
package com.ralbevio.coui.theme;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Stack;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CouiIconContent implements Function2 {
    public Modifier modifier;
    public ImageVector imageVector;
    public String contentDescription;
    public long tint;
    public short changed;

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Modifier modifier = this.modifier;
        ImageVector imageVector = this.imageVector;
        String contentDescription = this.contentDescription;
        long tint = this.tint;
        short changed = this.changed;
        GapComposer composer = (GapComposer) composerArg;
        ((Integer) changedArg).getClass();
        ResultKt.CouiIcon_ww6aTOc_2(modifier, imageVector, contentDescription, tint, composer, Stack.updateChangedFlags(changed | 1));
        return Unit.INSTANCE;
    }
}
