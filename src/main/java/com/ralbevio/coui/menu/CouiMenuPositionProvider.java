package com.ralbevio.coui.menu;

import androidx.compose.ui.unit.IntRect;
import androidx.compose.ui.unit.LayoutDirection;
import androidx.compose.ui.window.PopupPositionProvider;

import java.util.NoSuchElementException;

import kotlin.ranges.RangesKt;

/**
 * Tries anchor-aligned positions in order, then a window edge, keeping margins on each axis.
 */
public final class CouiMenuPositionProvider implements PopupPositionProvider {

   public int offsetX;

   public int offsetY;

   public int horizontalMargin;

   public int verticalMargin;

   @Override
   public final long calculatePosition_llwVHH4(
      IntRect anchorBounds, long windowSize, LayoutDirection layoutDirection, long popupContentSize
   ) {
      int anchorLeft = anchorBounds.left;
      int anchorRight = anchorBounds.right;
      boolean isRtl = layoutDirection == LayoutDirection.Rtl;
      int popupWidth = (int)(popupContentSize >> 32);
      int popupHeight = (int)(popupContentSize & 4294967295L);
      // In RTL the start edge is the right edge, so start alignment matches right sides.
      int startAlignedX = isRtl ? anchorRight - popupWidth : anchorLeft;
      int endAlignedX = isRtl ? anchorLeft : anchorRight - popupWidth;
      int windowWidth = (int)(windowSize >> 32);
      // Last-resort x pins to the window edge on the side of the anchor's center.
      int windowEdgeX = (int)(anchorBounds.getCenter_nOcc_ac() >> 32) < windowWidth / 2
         ? 0
         : windowWidth - popupWidth;
      int[] xCandidates = new int[]{
         startAlignedX,
         endAlignedX,
         windowEdgeX
      };
      int anchorBottom = anchorBounds.bottom;
      int anchorTop = anchorBounds.top;
      int centeredY = anchorTop - Math.round((float)popupHeight / 2.0F);
      int windowHeight = (int)(windowSize & 4294967295L);
      // Order: below the anchor, above it, centered on the anchor top, then the window edge nearer
      // the anchor center.
      int[] yCandidates = new int[]{
         anchorBottom,
         anchorTop - popupHeight,
         centeredY,
         (int)(anchorBounds.getCenter_nOcc_ac() & 4294967295L) < windowHeight / 2
            ? 0
            : windowHeight - popupHeight
      };
      // offsetX is mirrored in RTL so it points toward the end side.
      int x = position(xCandidates, isRtl ? -this.offsetX : this.offsetX, popupWidth, windowWidth, this.horizontalMargin);
      int y = position(yCandidates, this.offsetY, popupHeight, windowHeight, this.verticalMargin);
      // x in the high 32 bits, y in the low 32.
      return (long)x << 32 | (long)y & 4294967295L;
   }

   /**
    * Returns the first candidate plus offset that fits inside the margins.
    */
   public static int position(int[] candidates, int offset, int contentSize, int windowSize, int margin) {
      for (int candidate : candidates) {
         int start = candidate + offset;
         if (start >= margin && start + contentSize <= windowSize - margin) {
            return start;
         }
      }

      // If the content cannot fit between the margins, it is centered and the margins are ignored.
      // This also keeps the clamp below from receiving min > max.
      if (contentSize >= windowSize - margin * 2) {
         return Math.round((windowSize - contentSize) / 2.0F);
      } else {
         if (candidates.length == 0) {
            throw new NoSuchElementException("Array is empty.");
         }

         // Window 1000, margin 16, content 300: the last candidate is clamped to [16, 684].
         return RangesKt.coerceIn(
            candidates[candidates.length - 1] + offset,
            margin,
            windowSize - margin - contentSize
         );
      }
   }
}
