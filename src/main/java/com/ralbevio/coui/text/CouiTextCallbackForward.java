/*
 * Forwards a one-argument callback to target, choosing the form by the class id fixed at
 * construction. Id 0 passes a text layout's line count and returns Unit; any other id passes its
 * argument through and returns target's result.
 */
package com.ralbevio.coui.text;

import androidx.compose.ui.text.TextLayoutResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CouiTextCallbackForward implements Function1 {
    public Function1 target;
    public final byte classId;

    public CouiTextCallbackForward(byte classId) {
        this.classId = classId;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        // Both cases call target without a null check, so it must be set.
        Function1 function = this.target;
        switch (this.classId) {
            case 0:
                TextLayoutResult textLayoutResult = (TextLayoutResult) arg;
                function.invoke(Integer.valueOf(textLayoutResult.getLineCount()));
                return Unit.INSTANCE;
            default:
                // An argument that is not a Long fails here with ClassCastException.
                Long it = (Long) arg;
                return function.invoke(it);
        }
    }
}
