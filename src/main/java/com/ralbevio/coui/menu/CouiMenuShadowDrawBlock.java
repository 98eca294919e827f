/*
 * Draws a drop shadow under menu content and then the content itself. The menu frame's scale and
 * translation are combined with touch motion, and with an optional parent touch motion, and the
 * alphas come from callbacks. The content's shadow rectangle is then mapped into host coordinates
 * to get per-axis scales, and that geometry is handed to CouiShadowRenderer on the native canvas.
 * Fields f$0, f$2, f$4, f$5, f$8 and f$9 are dereferenced on every call, so they must be set
 * before invoke, while f$1 and f$3 may be null.
 */
package com.ralbevio.coui.menu;

import android.graphics.Canvas;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState;
import androidx.compose.runtime.State;
import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.graphics.AndroidCanvas_androidKt;
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope;
import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.node.LayoutNodeDrawScope;

import com.ralbevio.coui.effect.CouiShadowOutline;
import com.ralbevio.coui.effect.CouiShadowRenderer;
import com.ralbevio.coui.motion.CouiTouchMotion;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

/**
 * Draws the menu shadow through the renderer, then the content over it.
 */
public final class CouiMenuShadowDrawBlock implements Function1 {

   /**
    * Supplies the frame whose scale, translation and shadow inputs are read on every call.
    */
   public CouiMenuMotion f$0;

   /**
    * Optional parent touch motion. When null, the touch scale multiplies the frame scale directly
    * and no parent translation is added.
    */
   public CouiTouchMotion f$1;

   public CouiTouchMotion f$2;

   /**
    * Optional callback, invoked before the alphas are read. A null value skips it.
    */
   public Function0 f$3;

   public Function0 f$4;

   public Function0 f$5;

   /**
    * Upper bound for the shadow height. A negative value floors the height to zero, which skips
    * the shadow.
    */
   public float f$6;

   /**
    * Vertical start of the shadow rectangle in content-local pixels. It is also subtracted from
    * the shadow offset handed to the renderer.
    */
   public float f$7;

   public MutableState f$8;

   public MutableState f$9;

   public CouiShadowRenderer f$10;

   public int f$11;

   public float f$12;

   public float f$13;

   public float f$14;

   public float f$15;

   public float f$16;

   @Override
   public final Object invoke(Object o) {
      CouiMenuMotion motion = this.f$0;
      CouiTouchMotion parentTouch = this.f$1;
      CouiTouchMotion touch = this.f$2;
      Function0 pendingValue = this.f$3;
      Function0 alpha = this.f$4;
      Function0 contentAlpha = this.f$5;
      float maxShadowHeight = this.f$6;
      float shadowTop = this.f$7;
      State hostCoordinatesState = this.f$8;
      State contentCoordinatesState = this.f$9;
      CouiShadowRenderer renderer = this.f$10;
      int shadowColor = this.f$11;
      float shadowRadius = this.f$12;
      float shadowOffsetY = this.f$13;
      float shadowSpread = this.f$14;
      float cornerRadius = this.f$15;
      float shadowStrength = this.f$16;
      // The argument is cast to LayoutNodeDrawScope, so any other scope type throws
      // ClassCastException.
      LayoutNodeDrawScope scope = (LayoutNodeDrawScope)o;
      CanvasDrawScope canvasDrawScope = scope.canvasDrawScope;
      CouiMenuMotionFrame frame = motion.getFrame();
      float scale = frame.scale;
      float scaleX;
      // With a parent, the touch scale adds its deviation from 1 to the parent's: touch 0.95,
      // parent 0.98, frame 1.0 gives 0.93.
      if (parentTouch == null) {
         // Without a parent the scales multiply: touch 0.95 times frame 0.9 gives 0.855.
         scaleX = ((Number)touch.scaleX.getValue()).floatValue() * scale;
      } else {
         float parentScaleX = ((Number)parentTouch.scaleX.getValue()).floatValue() * scale;
         scaleX = ((Number)touch.scaleX.getValue()).floatValue() + parentScaleX - 1.0F;
      }

      float scaleY;
      if (parentTouch == null) {
         scaleY = ((Number)touch.scaleY.getValue()).floatValue() * scale;
      } else {
         float parentScaleY = ((Number)parentTouch.scaleY.getValue()).floatValue() * scale;
         scaleY = ((Number)touch.scaleY.getValue()).floatValue() + parentScaleY - 1.0F;
      }

      // Packed offset, with x in the high 32 bits and y in the low 32 bits.
      long translation = frame.translation;
      float touchTranslationX = ((Number)touch.translationX.getValue()).floatValue();
      ParcelableSnapshotMutableFloatState parentTranslationXState;
      float parentTranslationX;
      // A missing parent adds no translation.
      if (parentTouch != null && (parentTranslationXState = parentTouch.translationX) != null) {
         parentTranslationX = ((Number)parentTranslationXState.getValue()).floatValue();
      } else {
         parentTranslationX = 0.0F;
      }

      float translationX = touchTranslationX + parentTranslationX;
      float touchTranslationY = ((Number)touch.translationY.getValue()).floatValue();
      ParcelableSnapshotMutableFloatState parentTranslationYState;
      float parentTranslationY;
      if (parentTouch != null && (parentTranslationYState = parentTouch.translationY) != null) {
         parentTranslationY = ((Number)parentTranslationYState.getValue()).floatValue();
      } else {
         parentTranslationY = 0.0F;
      }

      float translationY = touchTranslationY + parentTranslationY;
      // Packs x high and y low, masking y so its sign bits cannot spill into x, then adds the
      // result to the frame translation component-wise.
      long combinedTranslation = Offset.plus_MK_Hz9U(
         translation,
         (long)Float.floatToRawIntBits(translationX) << 32 | Float.floatToRawIntBits(translationY) & 4294967295L
      );
      // Its result is ignored; it is called only for what the call itself does.
      if (pendingValue != null) {
         pendingValue.invoke();
      }

      // Both alphas are clamped to [0, 1] before being multiplied.
      float alphaFraction = RangesKt.coerceIn(((Number)alpha.invoke()).floatValue(), 0.0F, 1.0F);
      // Example: a content alpha of 1.2 clamps to 1, and times an alpha of 0.5 gives a shadow
      // alpha of 0.5.
      float shadowAlpha = RangesKt.coerceIn(((Number)contentAlpha.invoke()).floatValue(), 0.0F, 1.0F) * alphaFraction;
      // Either coordinates value may still be null before layout reports it, and then the shadow
      // is skipped.
      LayoutCoordinates hostCoordinates = (LayoutCoordinates)hostCoordinatesState.getValue();
      LayoutCoordinates contentCoordinates = (LayoutCoordinates)contentCoordinatesState.getValue();
      // Capped at maxShadowHeight and floored at 0.
      float shadowHeight = Math.min(
         Float.intBitsToFloat((int)(canvasDrawScope.getSize_NH_jbRc() & 4294967295L)), maxShadowHeight
      );
      if (shadowHeight < 0.0F) {
         shadowHeight = 0.0F;
      }

      // The bit test passes only when both translation components are finite.
      if (hostCoordinates != null && hostCoordinates.isAttached()
         && contentCoordinates != null && contentCoordinates.isAttached()
         && scaleX > 0.0F && scaleY > 0.0F
         && ((combinedTranslation & 0x7f8000007f800000L ^ 0x7f8000007f800000L) - 4294967297L & 0x8000000080000000L) == 0L
         && Float.intBitsToFloat((int)(canvasDrawScope.getSize_NH_jbRc() >> 32)) > 0.0F
         && shadowHeight > 0.0F) {
         // This block runs only when both coordinates are attached, both scales are positive, the
         // translation is finite, and width and height are positive. Otherwise only content is
         // drawn.
         long shadowOrigin = (long)Float.floatToRawIntBits(0.0F) << 32 | Float.floatToRawIntBits(shadowTop) & 4294967295L;
         // Maps the shadow's top-left corner from content space into host space. Its x and y
         // become the canvas translation below.
         long hostOrigin = hostCoordinates.localPositionOf_R5De75A(contentCoordinates, shadowOrigin);
         // Maps the top-right corner, the origin plus the content width, and keeps only x, so the
         // mapped width can be compared with the local width.
         float hostRight = Float.intBitsToFloat((int)(hostCoordinates.localPositionOf_R5De75A(
            contentCoordinates,
            Offset.plus_MK_Hz9U(
               shadowOrigin,
               (long)Float.floatToRawIntBits(Float.intBitsToFloat((int)(canvasDrawScope.getSize_NH_jbRc() >> 32))) << 32
                  | Float.floatToRawIntBits(0.0F) & 4294967295L
            )
         ) >> 32));
         int hostXBits = (int)(hostOrigin >> 32);
         // Ratio of the content width in host space to its local width: 200 px mapping to 180 host
         // px gives 0.9.
         float horizontalScale = (hostRight - Float.intBitsToFloat(hostXBits))
            / Float.intBitsToFloat((int)(canvasDrawScope.getSize_NH_jbRc() >> 32));
         // Maps the bottom-left corner, the origin plus the shadow height, and keeps only its y.
         float hostBottom = Float.intBitsToFloat((int)(hostCoordinates.localPositionOf_R5De75A(
            contentCoordinates,
            Offset.plus_MK_Hz9U(
               shadowOrigin,
               (long)Float.floatToRawIntBits(0.0F) << 32 | Float.floatToRawIntBits(shadowHeight) & 4294967295L
            )
         ) & 4294967295L));
         int hostYBits = (int)(hostOrigin & 4294967295L);
         // Example: a shadow height of 100 mapping to 90 host px gives 0.9. The guard already
         // ensures shadowHeight and the width are positive, so neither division is by zero.
         float verticalScale = (hostBottom - Float.intBitsToFloat(hostYBits)) / shadowHeight;
         // Window position of the shadow origin, passed to the renderer as its window x and y.
         long windowPosition = contentCoordinates.localToWindow_MK_Hz9U(shadowOrigin);
         // The renderer draws on the platform Canvas that lies beneath the Compose canvas.
         Canvas nativeCanvas = AndroidCanvas_androidKt.getNativeCanvas(canvasDrawScope.drawContext.getCanvas());
         // save/restore keeps the translation from reaching drawContent.
         nativeCanvas.save();
         // Moves the canvas origin to the mapped top-left, so the renderer can draw from 0 with
         // the content width and the shadow height.
         nativeCanvas.translate(Float.intBitsToFloat(hostXBits), Float.intBitsToFloat(hostYBits));
         // The shadow offset is passed relative to the origin, which already sits shadowTop down.
         renderer.draw(
            nativeCanvas,
            0,
            Float.intBitsToFloat((int)(canvasDrawScope.getSize_NH_jbRc() >> 32)),
            shadowHeight,
            horizontalScale,
            verticalScale,
            Float.intBitsToFloat((int)(windowPosition >> 32)),
            Float.intBitsToFloat((int)(windowPosition & 4294967295L)),
            shadowAlpha,
            shadowColor,
            shadowRadius,
            shadowOffsetY - shadowTop,
            shadowSpread,
            cornerRadius,
            CouiShadowOutline.RoundRect,
            shadowStrength,
            false
         );
         nativeCanvas.restore();
      }

      // Runs whether or not a shadow was drawn, so the shadow always sits beneath the content.
      scope.drawContent();
      // Always returns Unit, since the draw block has no result.
      return Unit.INSTANCE;
   }
}
