/*
 * Holds a DialogText call's arguments in fields so the call can be replayed; invoke receives the
 * composer and an Integer, then repeats DialogKt.DialogText_eFe2jeY with the stored values, so
 * every field must be set before invoke runs.
 */
package com.ralbevio.coui.dialog;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Stack;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class CouiDialogTextLambda implements Function2 {
    public Modifier modifier;
    public String text;
    public DialogTextKind kind;
    public long color;
    public Function1 onTextLayout;
    public Float textSize;
    public int changed;
    public byte defaults;

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        GapComposer gapComposer = (GapComposer) obj;
        ((Integer) obj2).getClass();
        // changed | 1 sets the lowest flag bit before updateChangedFlags, so changed 4 becomes 5.
        DialogKt.DialogText_eFe2jeY(this.modifier, this.text, this.kind, this.color, this.onTextLayout, this.textSize, gapComposer, Stack.updateChangedFlags(this.changed | 1), this.defaults);
        return Unit.INSTANCE;
    }
}
