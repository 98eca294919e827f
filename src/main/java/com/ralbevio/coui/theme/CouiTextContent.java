/*
 * Records all arguments but the composer for a CouiText_EGRbymg call, from modifier and text
 * through overflow, wrapping, line limit, style and two masks, and repeats that call each time it
 * is invoked with a composer, returning Unit.
 */
package com.ralbevio.coui.theme;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Stack;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.text.style.TextAlign;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CouiTextContent implements Function2 {
    public Modifier modifier;
    public String text;
    public long color;
    public long fontSize;
    public FontWeight fontWeight;
    public TextAlign textAlign;
    public long letterSpacing;
    public byte overflow;
    public boolean softWrap;
    public int maxLines;
    public TextStyle style;
    public int changed;
    public short flags;

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        // Fields are loaded in a different order than the callee takes them; as plain field reads
        // with no side effects, that order does not matter.
        String text = this.text;
        boolean softWrap = this.softWrap;
        byte overflow = this.overflow;
        int maxLines = this.maxLines;
        TextStyle style = this.style;
        int changed = this.changed;
        short flags = this.flags;
        Modifier modifier = this.modifier;
        long letterSpacing = this.letterSpacing;
        long fontSize = this.fontSize;
        FontWeight fontWeight = this.fontWeight;
        TextAlign textAlign = this.textAlign;
        long color = this.color;
        GapComposer composer = (GapComposer) composerArg;
        ((Integer) changedArg).getClass();
        // flags passes through untouched; only changed has its lowest bit set, so a repeated
        // invoke sends identical values.
        ResultKt.CouiText_EGRbymg(modifier, text, color, fontSize, fontWeight, textAlign, letterSpacing, overflow, softWrap, maxLines, style, composer, Stack.updateChangedFlags(changed | 1), flags);
        return Unit.INSTANCE;
    }
}
