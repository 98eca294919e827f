package com.ralbevio.coui.backdrop;

import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.DensityImpl;

/**
 * Density for backdrop effects, taken from the density captured at recording, not from the drawing
 * context.
 */
public final class CouiBackdropEffectScope implements Density {

   public float padding;
   public long size;
   /**
    * Must be set before any conversion, because every method reads it.
    */
   public DensityImpl recordingDensity;

   public final float getDensity() {
      return this.recordingDensity.density;
   }

   public final float getFontScale() {
      return this.recordingDensity.fontScale;
   }

   public final int roundToPx_0680j_4(float value) {
      return this.recordingDensity.roundToPx_0680j_4(value);
   }

   public final float toDp_GaN1DYA(long value) {
      return this.recordingDensity.toDp_GaN1DYA(value);
   }

   public final float toDp_u2uoSUM(int value) {
      return this.recordingDensity.toDp_u2uoSUM(value);
   }

   public final float toDp_u2uoSUM_2(float value) {
      return this.recordingDensity.toDp_u2uoSUM_2(value);
   }

   public final long toDpSize_k_rfVVM(long value) {
      return this.recordingDensity.toDpSize_k_rfVVM(value);
   }

   public final float toPx__R2X_6o(long value) {
      return this.recordingDensity.toPx__R2X_6o(value);
   }

   /**
    * Multiplies directly. With density 2.75, 16dp gives 44px.
    */
   public final float toPx_0680j_4(float value) {
      return this.recordingDensity.getDensity() * value;
   }

   public final long toSize_XkaWNTQ(long value) {
      return this.recordingDensity.toSize_XkaWNTQ(value);
   }

   public final long toSp_0xMU5do(float value) {
      return this.recordingDensity.toSp_0xMU5do(value);
   }

   public final long toSp_kPz2Gy4(float value) {
      return this.recordingDensity.toSp_kPz2Gy4(value);
   }
}
