/*
 * Replays a text composable call as a two-argument function, reading the captured fields on each
 * invoke and passing them with the composer to ResultKt.Text_egLN_18, then returning Unit.
 */
package com.ralbevio.coui.text;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Stack;
import androidx.compose.ui.Modifier;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class TextReplay implements Function2 {
    public Modifier f$0;
    public String f$1;
    public CouiTextKind f$2;
    public long f$3;
    public Function1 f$4;
    public int f$6;
    public boolean f$7;
    public short f$8;

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        Modifier modifier = this.f$0;
        String text = this.f$1;
        CouiTextKind couiTextKind = this.f$2;
        long color = this.f$3;
        Function1 onTextLayout = this.f$4;
        int maxLines = this.f$6;
        // The boolean is passed as an int, 1 for true and 0 for false.
        int flag = this.f$7 ? 1 : 0;
        // The short widens to int, so a stored 6 reaches updateChangedFlags as 6 | 1 = 7.
        int changed = this.f$8;
        // A composerArg that is not a GapComposer makes this cast throw ClassCastException.
        GapComposer $composer = (GapComposer) composerArg;
        ((Integer) changedArg).intValue();
        // Bit 0 is ORed into the changed flags before they pass through updateChangedFlags.
        ResultKt.Text_egLN_18(modifier, text, couiTextKind, color, onTextLayout, maxLines, flag, $composer, Stack.updateChangedFlags(changed | 1));
        return Unit.INSTANCE;
    }
}
