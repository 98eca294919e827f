package com.ralbevio.coui.backdrop;

import androidx.collection.ObjectListKt$$ExternalSyntheticOutline0;
import androidx.compose.runtime.Composer$Companion;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.ParcelableSnapshotMutableState;
import androidx.compose.runtime.RecomposeScopeImpl;
import androidx.compose.runtime.Stack;
import androidx.compose.ui.draw.DrawResult;
import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.geometry.RectKt;
import androidx.compose.ui.graphics.drawscope.DrawScope;
import androidx.compose.ui.graphics.layer.GraphicsLayer;
import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.layout.RulerKt;
import androidx.core.view.MenuHostHelper;

import com.ralbevio.coui.diagnostic.CouiRenderDiagnostics;
import com.ralbevio.coui.host.CouiSwitchView$$ExternalSyntheticLambda3;
import com.ralbevio.coui.menu.MenuKt$$ExternalSyntheticLambda20;

import java.lang.invoke.VarHandle;
import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt$$ExternalSyntheticBUOutline0;

/**
 * Shares one recorded source layer with drawing consumers and redraws it in their space. A
 * consumer count is kept, and it is forwarded up the parent chain.
 */
public final class CouiBackdrop {

   public ParcelableSnapshotMutableState sourceSignal;
   public ParcelableSnapshotMutableState redrawSignal;
   public GraphicsLayer layer;
   /**
    * Reused by every draw call, which overwrites only the scale, skew and translation entries.
    */
   public float[] sourceToTarget;
   public ParcelableSnapshotMutableState coordinates$delegate;
   public ParcelableSnapshotMutableState recorded$delegate;
   public MenuKt$$ExternalSyntheticLambda20 drawSource;
   /**
    * Retains minus releases. It never goes below zero.
    */
   public int activeConsumers;
   public CouiBackdrop parent;
   public String diagnosticName;

   /**
    * Retains this backdrop while composed. When the instance changes, the remembered effect is
    * rebuilt and the restart block re-enters with the original flags.
    */
   public final void RetainWhileComposed$coui(int changed, GapComposer composer) {
      composer.startRestartGroup(-844394462);
      int dirty = changed;
      if ((changed & 6) == 0) {
         dirty = (composer.changedInstance(this) ? 4 : 2) | changed;
      }

      if (composer.shouldExecute(dirty & 1, (dirty & 3) != 2)) {
         boolean instanceChanged = composer.changedInstance(this);
         Object effect = composer.rememberedValue();
         if (instanceChanged || effect == Composer$Companion.Empty) {
            CouiSwitchView$$ExternalSyntheticLambda3 retainEffect = new CouiSwitchView$$ExternalSyntheticLambda3((byte)24);
            effect = retainEffect;
            retainEffect.f$0 = this;
            // Publishes the captured field before the effect is stored.
            VarHandle.storeStoreFence();
            composer.updateRememberedValue(effect);
         }

         Stack.DisposableEffect(this, (Function1)effect, composer);
      } else {
         composer.skipToGroupEnd();
      }

      RecomposeScopeImpl scope = composer.endRestartGroup();
      if (scope != null) {
         CouiBackdropComposeLambda restart = new CouiBackdropComposeLambda((byte)0);
         restart.f$0 = this;
         restart.f$1 = changed;
         VarHandle.storeStoreFence();
         scope.block = restart;
      }
   }

   /**
    * Draws the parent chain first, then this layer mapped from source space into target space.
    */
   public final void draw(DrawScope drawScope, LayoutCoordinates target) {
      float[] matrix = this.sourceToTarget;
      ParcelableSnapshotMutableState redrawSignal = this.redrawSignal;
      // Reading the signal subscribes this draw, so a change to the signal forces a redraw.
      redrawSignal.getValue();
      LinkedHashMap sources = CouiRenderDiagnostics.sources;
      CouiBackdrop parent = this.parent;
      if (parent != null) {
         parent.draw(drawScope, target);
      }

      LayoutCoordinates source = (LayoutCoordinates)this.coordinates$delegate.getValue();
      // Draws nothing until the source is recorded and both nodes are attached.
      if (source != null && ((Boolean)this.recorded$delegate.getValue()).booleanValue() && source.isAttached() && target.isAttached()) {
         LayoutCoordinates sourceRoot = RulerKt.findRootCoordinates(source);
         LayoutCoordinates targetRoot = RulerKt.findRootCoordinates(target);
         if (sourceRoot != targetRoot) {
            redrawSignal.getValue();
         }

         // The packed size holds width in the high 32 bits and height in the low 32 bits.
         float width = (float)(int)(source.getSize_YbymL2g() >> 32);
         float height = (float)(int)(source.getSize_YbymL2g() & 4294967295L);
         // A zero or negative size is skipped, which also keeps the axis divisions below from
         // dividing by zero.
         if (!(width <= 0.0F) && !(height <= 0.0F)) {
            // Map the source's origin and its two axis end points into the target's space
            long topLeft = target.screenToLocal_MK_Hz9U(source.localToScreen_MK_Hz9U(0L));
            long topRight = target.screenToLocal_MK_Hz9U(source.localToScreen_MK_Hz9U(
                  (long)Float.floatToRawIntBits(width) << 32 | Float.floatToRawIntBits(0.0F) & 4294967295L));
            long bottomLeft = target.screenToLocal_MK_Hz9U(source.localToScreen_MK_Hz9U(
                  Float.floatToRawIntBits(height) & 4294967295L | (long)Float.floatToRawIntBits(0.0F) << 32));
            // Only continue when both components of every mapped point are finite
            if (((topLeft & 0x7f8000007f800000L ^ 0x7f8000007f800000L) - 4294967297L & 0x8000000080000000L) == 0L
                  && ((topRight & 0x7f8000007f800000L ^ 0x7f8000007f800000L) - 4294967297L & 0x8000000080000000L) == 0L
                  && ((bottomLeft & 0x7f8000007f800000L ^ 0x7f8000007f800000L) - 4294967297L & 0x8000000080000000L) == 0L) {
               // For a 100x50 source at target (10,20) with no rotation: topRight is (110,20),
               // xAxis is (100,0)/100 = (1,0), yAxis is (0,1), and the translation is (10,20).
               long xAxis = Offset.div_tuRUvjQ(Offset.minus_MK_Hz9U(topRight, topLeft), width);
               long yAxis = Offset.div_tuRUvjQ(Offset.minus_MK_Hz9U(bottomLeft, topLeft), height);
               matrix[0] = Float.intBitsToFloat((int)(xAxis >> 32));
               matrix[1] = Float.intBitsToFloat((int)(xAxis & 4294967295L));
               matrix[4] = Float.intBitsToFloat((int)(yAxis >> 32));
               matrix[5] = Float.intBitsToFloat((int)(yAxis & 4294967295L));
               matrix[12] = Float.intBitsToFloat((int)(topLeft >> 32));
               matrix[13] = Float.intBitsToFloat((int)(topLeft & 4294967295L));
               MenuHostHelper drawContext = drawScope.getDrawContext();
               long size = drawContext.getSize_NH_jbRc();
               // The finally block runs even if drawing throws, handing back the size captured
               // before the save.
               drawContext.getCanvas().save();

               try {
                  ((MenuHostHelper)((DrawResult)drawContext.mOnInvalidateMenuCallback).block).getCanvas().concat_58bKbWc(matrix);
                  RectKt.drawLayer(drawScope, this.layer);
               } finally {
                  ObjectListKt$$ExternalSyntheticOutline0.m(drawContext, size);
               }

            }
         }
      }
   }

   /**
    * Must pair with an earlier retain. At zero, the unpaired release is reported and nothing is
    * decremented.
    */
   public final void release() {
      int activeConsumers = this.activeConsumers;
      if (activeConsumers > 0) {
         activeConsumers += -1;
         this.activeConsumers = activeConsumers;
         CouiBackdrop parent = this.parent;
         if (parent != null) {
            parent.release();
         }

         this.updateCompositingStrategy();
      } else {
         MathKt$$ExternalSyntheticBUOutline0.m$1("背景源消费者必须成对释放");
      }
   }

   /**
    * Parents are counted too, so each ancestor's count includes every retain made on its
    * descendants.
    */
   public final void retain() {
      this.activeConsumers += 1;
      CouiBackdrop parent = this.parent;
      if (parent != null) {
         parent.retain();
      }

      this.updateCompositingStrategy();
   }

   /**
    * Skipped once the layer is released, so a late retain or release never touches a freed layer.
    */
   public final void updateCompositingStrategy() {
      GraphicsLayer layer = this.layer;
      if (!layer.isReleased) {
         layer.setCompositingStrategy_Wpw9cng(1);
      }

   }
}
