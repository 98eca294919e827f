package com.ralbevio.coui.menu;

import androidx.compose.runtime.ParcelableSnapshotMutableState;
import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.unit.IntOffset;
import androidx.compose.ui.unit.IntRect;
import androidx.compose.ui.unit.IntSize;
import androidx.compose.ui.unit.LayoutDirection;
import androidx.compose.ui.window.PopupPositionProvider;
import androidx.core.os.BundleKt;

import kotlin.ranges.RangesKt;

/**
 * Places nothing itself: the popup always gets offset 0, and the computed menu position, anchor x
 * and motion path are written into state instead.
 */
public final class CouiMenuMotionPositionProvider implements PopupPositionProvider {

   public CouiMenuPositionProvider delegate;

   public CouiMenuMotion motion;

   public ParcelableSnapshotMutableState menuSize$delegate;

   public ParcelableSnapshotMutableState popupOriginInHostWindow$delegate;

   public ParcelableSnapshotMutableState anchorCenterX$delegate;

   public ParcelableSnapshotMutableState menuPosition$delegate;

   public MenuKt$$ExternalSyntheticLambda15 anchorPosition;

   public MenuKt$$ExternalSyntheticLambda15 visibleWindowBounds;

   public int touchOffsetY;

   @Override
   public final long calculatePosition_llwVHH4(IntRect anchorBounds, long windowSize, LayoutDirection layoutDirection, long popupContentSize) {
      IntRect placementBounds = anchorBounds;
      // Until both the menu size and the popup origin are known, no state is written.
      IntSize menuSizeValue = (IntSize)this.menuSize$delegate.getValue();
      if (menuSizeValue != null) {
         long menuSize = menuSizeValue.packedValue;
         IntOffset popupOriginValue = (IntOffset)this.popupOriginInHostWindow$delegate.getValue();
         if (popupOriginValue != null) {
            long popupOriginInHostWindow = popupOriginValue.packedValue;
            Offset anchorOffset = (Offset)this.anchorPosition.invoke();
            if (anchorOffset != null) {
               // A touch point replaces the anchor bounds with a zero-size rect at the rounded
               // point.
               placementBounds = BundleKt.IntRect_VbeCjmY(BundleKt.round_k_4lQ0M(anchorOffset.packedValue), 0L);
            }

            // The delegate is sized by menuSize, not popupContentSize.
            long position_llwVHH4 = this.delegate.calculatePosition_llwVHH4(placementBounds, windowSize, layoutDirection, menuSize);
            if (anchorOffset != null) {
               IntRect visibleBounds = (IntRect)this.visibleWindowBounds.invoke();
               if (visibleBounds == null) {
                  // Without reported visible bounds, the whole window counts as visible.
                  visibleBounds = BundleKt.IntRect_VbeCjmY(0L, windowSize);
               }

               // Below the touch point first; if that overflows, try ending at the point;
               // otherwise clamp. With visible 0..800, height 300 and top 600, the menu ends at
               // 900, so 300 is used.
               int menuTop = placementBounds.top + this.touchOffsetY;
               int menuHeight = (int)(menuSize & 4294967295L);
               int aboveTop = menuTop - menuHeight;
               int visibleBottom = visibleBounds.bottom;
               int maxTop = visibleBottom - menuHeight;
               int visibleTop = visibleBounds.top;
               // Keeps the clamp range non-empty when the menu is taller than the visible area,
               // since coerceIn throws if min exceeds max.
               if (maxTop < visibleTop) {
                  maxTop = visibleTop;
               }

               if (menuTop < visibleTop || menuTop + menuHeight > visibleBottom) {
                  if (aboveTop >= visibleTop && menuHeight + aboveTop <= visibleBottom) {
                     menuTop = aboveTop;
                  } else {
                     menuTop = RangesKt.coerceIn(menuTop, visibleTop, maxTop);
                  }
               }

               // Keeps the delegate's x and replaces only y.
               position_llwVHH4 = (long)(int)(position_llwVHH4 >> 32) << 32 | menuTop & 4294967295L;
            }

            // Menu center in window coordinates: position (100,200) with size (300,400) gives
            // (250,400).
            float centerY = (int)(menuSize & 4294967295L) / 2.0F + (int)(position_llwVHH4 & 4294967295L);
            long actualMenuCenter = (long)Float.floatToRawIntBits((int)(menuSize >> 32) / 2.0F
                  + (int)(position_llwVHH4 >> 32)) << 32 | Float.floatToRawIntBits(centerY) & 4294967295L;
            float anchorX;
            if (anchorOffset != null) {
               anchorX = Float.intBitsToFloat((int)(anchorOffset.packedValue >> 32));
            } else {
               anchorX = (anchorBounds.left + anchorBounds.right) / 2.0F;
            }

            float originX = (int)(popupOriginInHostWindow >> 32);
            // Stored relative to the popup origin, not the window.
            this.anchorCenterX$delegate.setValue(anchorX - originX);
            float anchorY;
            if (anchorOffset != null) {
               anchorY = Float.intBitsToFloat((int)(anchorOffset.packedValue & 4294967295L));
            } else {
               float actualMenuCenterY = Float.intBitsToFloat((int)(actualMenuCenter & 4294967295L));
               int anchorTop = anchorBounds.top;
               int anchorBottom = anchorBounds.bottom;
               // Without a touch point, motion starts from the anchor edge facing the menu center.
               boolean visibleCenterBelowHost = actualMenuCenterY > (anchorTop + anchorBottom) / 2.0F;
               anchorY = visibleCenterBelowHost
                  ? (float)anchorBottom
                  : anchorTop;
            }

            CouiMenuMotion motion = this.motion;
            long startOffset = Offset.minus_MK_Hz9U(
               (long)Float.floatToRawIntBits(anchorX) << 32 | Float.floatToRawIntBits(anchorY) & 4294967295L,
               actualMenuCenter
            );
            // Flipping both sign bits negates the offset.
            long delta = startOffset ^ 0x8000000080000000L;
            float distance = Offset.getDistance_impl(delta);
            CouiMenuMotionPath path;
            // Under 1 px of travel the path gets no curve.
            if (distance < 1.0F) {
               path = new CouiMenuMotionPath(startOffset, startOffset, 0L);
            } else {
               // Curve strength ramps from 0 at 30 px to full at 400 px. Depth peaks at 130 px for
               // diagonal moves and falls to 0 for purely horizontal or vertical ones. The 1e-4
               // avoids dividing by zero. For dx = dy = 200, distance is about 283, progress about
               // 0.68 and depth about 89.
               float curveProgress = RangesKt.coerceIn((distance - 30.0F) / 370.0F, 0.0F, 1.0F);
               float dx = Float.intBitsToFloat((int)(delta >> 32));
               float dy = Float.intBitsToFloat((int)(delta & 4294967295L));
               float curveDepth = curveProgress * 130.0F
                  * (Math.min(Math.abs(dx), Math.abs(dy)) / (Math.max(Math.abs(dx), Math.abs(dy)) + 1.0E-4F));
               // Unit normal to the travel direction, flipped below so its y is never negative.
               float perpendicularX = -dy / distance;
               float perpendicularY = dx / distance;
               long longX = (long)Float.floatToRawIntBits(perpendicularX);
               long packedPerpendicular = Float.floatToRawIntBits(perpendicularY) & 4294967295L | longX << 32;
               if (Float.intBitsToFloat((int)(packedPerpendicular & 4294967295L)) < 0.0F) {
                  packedPerpendicular ^= 0x8000000080000000L;
               }

               // A near-zero y is replaced by (0, 1).
               long offset = Offset.times_tuRUvjQ(
                  Math.abs(Float.intBitsToFloat((int)(packedPerpendicular & 4294967295L))) < 0.001F
                     ? (long)Float.floatToRawIntBits(0.0F) << 32 | Float.floatToRawIntBits(1.0F) & 4294967295L
                     : packedPerpendicular,
                  curveDepth
               );
               // Both control points sit at 35% and 65% along the straight line and are pushed by
               // the same normal offset.
               long startControl = Offset.plus_MK_Hz9U(startOffset, Offset.times_tuRUvjQ(delta, 0.35F));
               long endControl = Offset.plus_MK_Hz9U(startOffset, Offset.times_tuRUvjQ(delta, 0.65F));
               path = new CouiMenuMotionPath(
                  startOffset, Offset.plus_MK_Hz9U(startControl, offset), Offset.plus_MK_Hz9U(endControl, offset)
               );
            }

            motion.path$delegate.setValue(path);
            // Published relative to the popup origin, matching the popup's own offset of 0.
            long menuOrigin = IntOffset.minus_qkQi6aY(position_llwVHH4, popupOriginInHostWindow);
            this.menuPosition$delegate.setValue(IntOffset.box_impl(menuOrigin));
            return 0L;
         }
      }

      return 0L;
   }
}
