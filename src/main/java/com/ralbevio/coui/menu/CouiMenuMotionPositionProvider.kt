package com.ralbevio.coui.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.round
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.abs

/**
 * Places nothing itself: the popup always gets offset 0, and the computed menu position, anchor x
 * and motion path are written into state instead.
 */
class CouiMenuMotionPositionProvider(

   val delegate: CouiMenuPositionProvider,

   val motion: CouiMenuMotion,

   val anchorPosition: () -> Offset?,

   val visibleWindowBounds: () -> IntRect?,

   val touchOffsetY: Int,
) : PopupPositionProvider {

   var menuSize by mutableStateOf<IntSize?>(null)

   var popupOriginInHostWindow by mutableStateOf<IntOffset?>(null)

   var anchorCenterX by mutableFloatStateOf(0f)

   var menuPosition by mutableStateOf(IntOffset.Zero)

   override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
      var placementBounds = anchorBounds
      // Until both the menu size and the popup origin are known, no state is written.
      val menuSize = this.menuSize ?: return IntOffset.Zero
      val popupOriginInHostWindow = this.popupOriginInHostWindow ?: return IntOffset.Zero
      val anchorOffset = this.anchorPosition.invoke()
      if (anchorOffset != null) {
         // A touch point replaces the anchor bounds with a zero-size rect at the rounded
         // point.
         placementBounds = IntRect(anchorOffset.round(), IntSize.Zero)
      }

      // The delegate is sized by menuSize, not popupContentSize.
      var position = this.delegate.calculatePosition(placementBounds, windowSize, layoutDirection, menuSize)
      if (anchorOffset != null) {
         // Without reported visible bounds, the whole window counts as visible.
         val visibleBounds = this.visibleWindowBounds.invoke() ?: IntRect(IntOffset.Zero, windowSize)

         // Below the touch point first; if that overflows, try ending at the point;
         // otherwise clamp. With visible 0..800, height 300 and top 600, the menu ends at
         // 900, so 300 is used.
         var menuTop = placementBounds.top + this.touchOffsetY
         val menuHeight = menuSize.height
         val aboveTop = menuTop - menuHeight
         val visibleBottom = visibleBounds.bottom
         var maxTop = visibleBottom - menuHeight
         val visibleTop = visibleBounds.top
         // Keeps the clamp range non-empty when the menu is taller than the visible area,
         // since coerceIn throws if min exceeds max.
         if (maxTop < visibleTop) {
            maxTop = visibleTop
         }

         if (menuTop < visibleTop || menuTop + menuHeight > visibleBottom) {
            if (aboveTop >= visibleTop && menuHeight + aboveTop <= visibleBottom) {
               menuTop = aboveTop
            } else {
               menuTop = menuTop.coerceIn(visibleTop, maxTop)
            }
         }

         // Keeps the delegate's x and replaces only y.
         position = IntOffset(position.x, menuTop)
      }

      // Menu center in window coordinates: position (100,200) with size (300,400) gives
      // (250,400).
      val actualMenuCenter = Offset(menuSize.width / 2.0f + position.x, menuSize.height / 2.0f + position.y)
      val anchorX = anchorOffset?.x ?: ((anchorBounds.left + anchorBounds.right) / 2.0f)

      val originX = popupOriginInHostWindow.x.toFloat()
      // Stored relative to the popup origin, not the window.
      this.anchorCenterX = anchorX - originX
      val anchorY: Float
      if (anchorOffset != null) {
         anchorY = anchorOffset.y
      } else {
         val anchorTop = anchorBounds.top
         val anchorBottom = anchorBounds.bottom
         // Without a touch point, motion starts from the anchor edge facing the menu center.
         val visibleCenterBelowHost = actualMenuCenter.y > (anchorTop + anchorBottom) / 2.0f
         anchorY = if (visibleCenterBelowHost) anchorBottom.toFloat() else anchorTop.toFloat()
      }

      val motion = this.motion
      val startOffset = Offset(anchorX, anchorY) - actualMenuCenter
      // Flipping both sign bits negates the offset.
      val delta = -startOffset
      val distance = delta.getDistance()
      val path: CouiMenuMotionPath
      // Under 1 px of travel the path gets no curve.
      if (distance < 1.0f) {
         path = CouiMenuMotionPath(startOffset, startOffset, Offset.Zero)
      } else {
         // Curve strength ramps from 0 at 30 px to full at 400 px. Depth peaks at 130 px for
         // diagonal moves and falls to 0 for purely horizontal or vertical ones. The 1e-4
         // avoids dividing by zero. For dx = dy = 200, distance is about 283, progress about
         // 0.68 and depth about 89.
         val curveProgress = ((distance - 30.0f) / 370.0f).coerceIn(0.0f, 1.0f)
         val dx = delta.x
         val dy = delta.y
         val curveDepth = curveProgress * 130.0f *
            (minOf(abs(dx), abs(dy)) / (maxOf(abs(dx), abs(dy)) + 1.0E-4f))
         // Unit normal to the travel direction, flipped below so its y is never negative.
         var perpendicular = Offset(-dy / distance, dx / distance)
         if (perpendicular.y < 0.0f) {
            perpendicular = -perpendicular
         }

         // A near-zero y is replaced by (0, 1).
         val offset = (if (abs(perpendicular.y) < 0.001f) Offset(0.0f, 1.0f) else perpendicular) * curveDepth
         // Both control points sit at 35% and 65% along the straight line and are pushed by
         // the same normal offset.
         val startControl = startOffset + delta * 0.35f
         val endControl = startOffset + delta * 0.65f
         path = CouiMenuMotionPath(
            startOffset, startControl + offset, endControl + offset
         )
      }

      motion.path = path
      // Published relative to the popup origin, matching the popup's own offset of 0.
      this.menuPosition = position - popupOriginInHostWindow
      return IntOffset.Zero
   }
}
