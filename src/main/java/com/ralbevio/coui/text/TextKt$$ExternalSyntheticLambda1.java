package com.ralbevio.coui.text;

import androidx.compose.ui.text.TextLayoutResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class TextKt$$ExternalSyntheticLambda1 implements Function1 {
    public Function1 f$0;
    public final byte $r8$classId;

    public TextKt$$ExternalSyntheticLambda1(byte classId) {
        $r8$classId = classId;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        // Both cases call f$0 without a null check, so it must be set.
        Function1 function = this.f$0;
        switch (this.$r8$classId) {
            case 0:
                TextLayoutResult textLayoutResult = (TextLayoutResult) arg;
                // Only the boxed line count is passed on; for example, a three-line layout passes
                // 3.
                function.invoke(Integer.valueOf(textLayoutResult.getLineCount()));
                return Unit.INSTANCE;
            default:
                Long it = (Long) arg;
                return function.invoke(it);
        }
    }
}
