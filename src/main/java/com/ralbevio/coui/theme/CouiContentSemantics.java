package com.ralbevio.coui.theme;

import androidx.compose.ui.semantics.SemanticsPropertiesKt;
import androidx.compose.ui.semantics.SemanticsPropertyReceiver;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * classId is fixed at construction, while contentDescription is a mutable field read anew on every
 * invoke.
 */
public final class CouiContentSemantics implements Function1 {
    public String contentDescription;
    public final byte classId;

    public CouiContentSemantics(byte classId) {
        this.classId = classId;
    }

    @Override
    public final Object invoke(Object receiverArg) {

        var classId=this.classId;
        String contentDescription = this.contentDescription;
        SemanticsPropertyReceiver receiver = (SemanticsPropertyReceiver) receiverArg;

        // classId picks which semantics block this instance applies
        switch (classId) {

            // Only this branch null-checks the receiver, and only this branch also sets role 5.
            case 0 -> {receiver.getClass();
                SemanticsPropertiesKt.setContentDescription(receiver, contentDescription);
                SemanticsPropertiesKt.setRole_kuIjeqM(receiver, 5);
                return Unit.INSTANCE;
            }
            // Any classId other than 0 sets just the content description.
            default ->  {
                SemanticsPropertiesKt.setContentDescription(receiver, contentDescription);
                return Unit.INSTANCE;
            }
        }

    }
}
