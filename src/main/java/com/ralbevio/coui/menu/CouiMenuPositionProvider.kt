package com.ralbevio.coui.menu

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.roundToInt

/**
 * Tries anchor-aligned positions in order, then a window edge, keeping margins on each axis.
 */
class CouiMenuPositionProvider(
   var offsetX: Int,

   var offsetY: Int,

   var horizontalMargin: Int,

   var verticalMargin: Int,
) : PopupPositionProvider {

   override fun calculatePosition(
      anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize
   ): IntOffset {
      val anchorLeft = anchorBounds.left
      val anchorRight = anchorBounds.right
      val isRtl = layoutDirection == LayoutDirection.Rtl
      val popupWidth = popupContentSize.width
      val popupHeight = popupContentSize.height
      // In RTL the start edge is the right edge, so start alignment matches right sides.
      val startAlignedX = if (isRtl) anchorRight - popupWidth else anchorLeft
      val endAlignedX = if (isRtl) anchorLeft else anchorRight - popupWidth
      val windowWidth = windowSize.width
      // Last-resort x pins to the window edge on the side of the anchor's center.
      val windowEdgeX = if (anchorBounds.center.x < windowWidth / 2) 0 else windowWidth - popupWidth
      val xCandidates = intArrayOf(
         startAlignedX,
         endAlignedX,
         windowEdgeX
      )
      val anchorBottom = anchorBounds.bottom
      val anchorTop = anchorBounds.top
      val centeredY = anchorTop - (popupHeight.toFloat() / 2.0f).roundToInt()
      val windowHeight = windowSize.height
      // Order: below the anchor, above it, centered on the anchor top, then the window edge nearer
      // the anchor center.
      val yCandidates = intArrayOf(
         anchorBottom,
         anchorTop - popupHeight,
         centeredY,
         if (anchorBounds.center.y < windowHeight / 2) 0 else windowHeight - popupHeight
      )
      // offsetX is mirrored in RTL so it points toward the end side.
      val x = position(xCandidates, if (isRtl) -this.offsetX else this.offsetX, popupWidth, windowWidth, this.horizontalMargin)
      val y = position(yCandidates, this.offsetY, popupHeight, windowHeight, this.verticalMargin)
      // x in the high 32 bits, y in the low 32.
      return IntOffset(x, y)
   }

   companion object {
      /**
       * Returns the first candidate plus offset that fits inside the margins.
       */
      fun position(candidates: IntArray, offset: Int, contentSize: Int, windowSize: Int, margin: Int): Int {
         for (candidate in candidates) {
            val start = candidate + offset
            if (start >= margin && start + contentSize <= windowSize - margin) {
               return start
            }
         }

         // If the content cannot fit between the margins, it is centered and the margins are ignored.
         // This also keeps the clamp below from receiving min > max.
         if (contentSize >= windowSize - margin * 2) {
            return ((windowSize - contentSize) / 2.0f).roundToInt()
         } else {
            // Window 1000, margin 16, content 300: the last candidate is clamped to [16, 684].
            return (candidates.last() + offset).coerceIn(
               margin,
               windowSize - margin - contentSize
            )
         }
      }
   }
}
