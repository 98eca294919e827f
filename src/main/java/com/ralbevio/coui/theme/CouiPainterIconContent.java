/*
 * Keeps the arguments of the Painter-based CouiIcon_ww6aTOc call in public fields; each invoke
 * with a composer reruns that call with them and returns Unit.
 */
package com.ralbevio.coui.theme;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Stack;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.painter.Painter;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CouiPainterIconContent implements Function2 {
    public Modifier modifier;
    public Painter painter;
    public String contentDescription;
    public long tint;
    public int changed;

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Modifier modifier = this.modifier;
        Painter painter = this.painter;
        String contentDescription = this.contentDescription;
        long tint = this.tint;
        int changed = this.changed;
        GapComposer composer = (GapComposer) composerArg;

        ((Integer) changedArg).getClass();
        // ORing 1 sets the lowest bit of a copy of the mask; the field itself is not changed, so
        // every invoke passes the same value.
        ResultKt.CouiIcon_ww6aTOc(modifier, painter, contentDescription, tint, composer, Stack.updateChangedFlags(changed | 1));
        return Unit.INSTANCE;
    }
}
