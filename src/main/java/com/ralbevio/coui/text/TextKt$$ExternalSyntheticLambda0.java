package com.ralbevio.coui.text;

import androidx.compose.ui.graphics.Matrix;
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.semantics.SemanticsPropertiesKt;
import androidx.compose.ui.semantics.SemanticsPropertyReceiver;

import com.ralbevio.coui.effect.SpotlightDiagnostic;
import com.ralbevio.coui.menu.CouiMenuMotionPositionProvider;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * One class serves many unrelated one-argument callbacks. $r8$classId picks the body, and each
 * case casts arg to the type it expects.
 */
public final class TextKt$$ExternalSyntheticLambda0 implements Function1 {
    public final byte $r8$classId;

    public TextKt$$ExternalSyntheticLambda0(byte classId) {
        $r8$classId = classId;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        switch (this.$r8$classId) {
            // The value is discarded, but unboxing still needs a non-null Integer.
            case 0:
                ((Integer) arg).intValue();
                return Unit.INSTANCE;
            case 1: {
                // The rectangle shape clips only because clip is also enabled.
                ReusableGraphicsLayerScope graphicsLayer = (ReusableGraphicsLayerScope) arg;
                graphicsLayer.setShape(Matrix.RectangleShape);
                graphicsLayer.setClip(true);
                graphicsLayer.setCompositingStrategy_aDBOjCE(1);
                return Unit.INSTANCE;
            }
            case 2: {
                // Cases 2, 5, 8, 10, 12 and 14 accept their argument and do nothing with it.
                SpotlightDiagnostic spotlightDiagnostics = (SpotlightDiagnostic) arg;
                return Unit.INSTANCE;
            }
            case 3: {
                ReusableGraphicsLayerScope graphicsLayer = (ReusableGraphicsLayerScope) arg;
                // Alpha 0 makes the layer fully transparent while it keeps its size and place in
                // layout.
                graphicsLayer.setAlpha(0.0f);
                return Unit.INSTANCE;
            }
            case 4: {
                SemanticsPropertyReceiver semantics = (SemanticsPropertyReceiver) arg;
                // Cases 4 and 6 are identical and both set the same fixed description.
                SemanticsPropertiesKt.setContentDescription(semantics, "返回");
                return Unit.INSTANCE;
            }
            case 5: {
                SemanticsPropertyReceiver semantics = (SemanticsPropertyReceiver) arg;
                return Unit.INSTANCE;
            }
            case 6: {
                SemanticsPropertyReceiver semantics = (SemanticsPropertyReceiver) arg;
                SemanticsPropertiesKt.setContentDescription(semantics, "返回");
                return Unit.INSTANCE;
            }
            case 7: {
                ReusableGraphicsLayerScope graphicsLayer = (ReusableGraphicsLayerScope) arg;
                graphicsLayer.setCompositingStrategy_aDBOjCE(1);
                return Unit.INSTANCE;
            }
            case 8: {
                SpotlightDiagnostic spotlightDiagnostics = (SpotlightDiagnostic) arg;
                return Unit.INSTANCE;
            }
            case 9: {
                SemanticsPropertyReceiver semantics = (SemanticsPropertyReceiver) arg;
                // Cases 9 and 11 are identical and both mark the node as a traversal group.
                SemanticsPropertiesKt.setTraversalGroup(semantics);
                return Unit.INSTANCE;
            }
            case 10: {
                CouiMenuMotionPositionProvider provider = (CouiMenuMotionPositionProvider) arg;
                return Unit.INSTANCE;
            }
            case 11: {
                SemanticsPropertyReceiver semantics = (SemanticsPropertyReceiver) arg;
                SemanticsPropertiesKt.setTraversalGroup(semantics);
                return Unit.INSTANCE;
            }
            case 12: {
                SemanticsPropertyReceiver semantics = (SemanticsPropertyReceiver) arg;
                return Unit.INSTANCE;
            }
            case 13:
                ((Boolean) arg).booleanValue();
                return Unit.INSTANCE;
            case 14: {
                SemanticsPropertyReceiver semantics = (SemanticsPropertyReceiver) arg;
                return Unit.INSTANCE;
            }
            case 15:
                ((Long) arg).longValue();
                return Unit.INSTANCE;
            case 16: {
                SemanticsPropertyReceiver semantics = (SemanticsPropertyReceiver) arg;
                // Marks this node as a heading for accessibility.
                semantics.set(SemanticsProperties.Heading, Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 17: {
                // A dispatcher element is returned as itself. Any other context element maps to
                // null.
                CoroutineContext.Element it = (CoroutineContext.Element) arg;
                if (it instanceof CoroutineDispatcher) {
                    return (CoroutineDispatcher) it;
                }
                return null;
            }
            default:
                // Any id above 17 returns its argument unchanged.
                return arg;
        }
    }
}
