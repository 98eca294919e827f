package com.ralbevio.coui.text;

import androidx.compose.foundation.GestureConnection;
import androidx.compose.foundation.GestureNode;
import androidx.compose.runtime.snapshots.Snapshot;
import androidx.compose.runtime.snapshots.SnapshotIdSet;
import androidx.compose.runtime.snapshots.SnapshotKt;
import androidx.compose.ui.graphics.drawscope.DrawScope;
import androidx.compose.ui.node.LayoutNodeDrawScope;
import androidx.compose.ui.node.TraversableNode;
import androidx.compose.ui.text.TextLayoutResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt$$ExternalSyntheticBUOutline0;

public final class TextKt$$ExternalSyntheticLambda1 implements Function1 {
    public Function1 f$0;
    public final byte $r8$classId;

    public TextKt$$ExternalSyntheticLambda1(byte classId) {
        $r8$classId = classId;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        // Cases 0 to 4 call f$0 without a null check, so it must be set for them. Cases 5 and
        // later skip the call when it is null.
        Function1 function = this.f$0;
        switch (this.$r8$classId) {
            case 0:
                TextLayoutResult textLayoutResult = (TextLayoutResult) arg;
                // Only the boxed line count is passed on; for example, a three-line layout passes
                // 3.
                function.invoke(Integer.valueOf(textLayoutResult.multiParagraph.lineCount));
                return Unit.INSTANCE;
            case 1:
                Long it = (Long) arg;
                return function.invoke(it);
            case 2:
                TraversableNode traverseAncestors = (TraversableNode) arg;
                if (traverseAncestors instanceof GestureNode) {
                    GestureConnection gestureConnection = ((GestureNode) traverseAncestors).gestureConnection;
                    // A GestureNode with no connection yields true without calling the callback.
                    if (gestureConnection == null) {
                        return Boolean.TRUE;
                    }
                    return ((Boolean) function.invoke(gestureConnection)).booleanValue();
                }
                // Only GestureNode instances are expected here.
                MathKt$$ExternalSyntheticBUOutline0.m$1("Node is not a GestureNode instance");
                return null;
            case 3:
                SnapshotIdSet readable = (SnapshotIdSet) arg;
                Snapshot snapshot = (Snapshot) function.invoke(readable);
                // Register the new snapshot as open
                synchronized (SnapshotKt.lock) {
                    // The snapshot is created outside the lock. Its id is added to the open set
                    // under SnapshotKt.lock so that concurrent updates to that set are not lost.
                    SnapshotKt.openSnapshots = SnapshotKt.openSnapshots.set(snapshot.getSnapshotId());
                }
                return snapshot;
            case 4:
                LayoutNodeDrawScope drawBehind = (LayoutNodeDrawScope) arg;
                function.invoke(drawBehind);
                // Order sets layering. Cases 4 and 6 draw the callback behind the content, while
                // case 5 draws it on top.
                drawBehind.drawContent();
                return Unit.INSTANCE;
            case 5:
                LayoutNodeDrawScope drawContentFirst = (LayoutNodeDrawScope) arg;
                drawContentFirst.drawContent();
                if (function != null) {
                    function.invoke(drawContentFirst);
                }
                return Unit.INSTANCE;
            case 6:
                LayoutNodeDrawScope drawBehindOptional = (LayoutNodeDrawScope) arg;
                if (function != null) {
                    function.invoke(drawBehindOptional);
                }
                drawBehindOptional.drawContent();
                return Unit.INSTANCE;
            default:
                // This case draws only the callback output and never calls drawContent.
                DrawScope drawWithContent = (DrawScope) arg;
                if (function != null) {
                    function.invoke(drawWithContent);
                }
                return Unit.INSTANCE;
        }
    }
}
