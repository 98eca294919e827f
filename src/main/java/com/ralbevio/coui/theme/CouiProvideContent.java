/*
 * Stores the arguments of a ProvideCouiContent_euL9pac call, among them a content lambda and a
 * dark flag, and reissues that call with the supplied composer whenever it is invoked as a
 * Function2, returning Unit.
 */
package com.ralbevio.coui.theme;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Stack;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.text.TextStyle;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CouiProvideContent implements Function2 {
    public long color;
    public TextStyle style;
    public boolean dark;
    public ComposableLambdaImpl content;
    public int changed;
    public byte extra;

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        long color = this.color;
        TextStyle style = this.style;
        boolean dark = this.dark;
        ComposableLambdaImpl composableLambda = this.content;
        int changed = this.changed;
        // extra goes through as the last argument untouched, while only the changed mask gets its
        // lowest bit set before the call.
        byte extra = this.extra;
        GapComposer composer = (GapComposer) composerArg;
        ((Integer) changedArg).getClass();
        ResultKt.ProvideCouiContent_euL9pac(color, style, dark, composableLambda, composer, Stack.updateChangedFlags(changed | 1), extra);
        return Unit.INSTANCE;
    }
}
