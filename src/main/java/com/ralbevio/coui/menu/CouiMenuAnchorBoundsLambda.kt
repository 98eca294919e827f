/*
 * Supplies the geometry a menu positions against, as a no-argument function whose result depends
 * on classId. Id 0 yields the anchor's click point converted to a window-coordinate Offset. Any
 * other id yields the view's visible display frame as a window-coordinate IntRect. A null anchor,
 * a detached layout or view, or an unusable result gives null.
 */
package com.ralbevio.coui.menu

import android.graphics.Rect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isFinite
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntRect

class CouiMenuAnchorBoundsLambda(
  val classId: Byte,
) : Function0<Any?> {
  /**
   * Must be set before invoke, which copies it into a local once so the null checks can smart-cast
   * it.
   */
  var anchor: CouiMenuAnchor? = null

  override fun invoke(): Any? {
    val currentAnchor: CouiMenuAnchor? = anchor
    return when (classId) {
      // Click position of the anchor in window coordinates, if it is known and finite
      0.toByte() -> {
        var windowPosition: Offset? = null
        if (currentAnchor != null) {
          val clickPosition: Offset? = currentAnchor.clickPosition
          if (clickPosition != null) {
            var coordinates: LayoutCoordinates? = currentAnchor.coordinates
            if (coordinates != null) {
              // Detached coordinates are dropped, so the branch returns null instead of converting
              // through a layout that is no longer in the hierarchy.
              if (!coordinates.isAttached) {
                coordinates = null
              }
              if (coordinates != null) {
                val position: Offset = coordinates.localToWindow(clickPosition)
                // An unspecified or infinite converted position is discarded and null is returned.
                if (position.isSpecified && position.isFinite) {
                  windowPosition = position
                }
              }
            }
          }
        }
        windowPosition
      }
      // Visible display frame of the anchor view, moved into window coordinates
      else -> {
        var visibleFrame: IntRect? = null
        if (currentAnchor != null) {
          val view = currentAnchor.view
          if (view.isAttachedToWindow) {
            val frame = Rect()
            view.getWindowVisibleDisplayFrame(frame)
            // An empty frame also yields null.
            if (!frame.isEmpty) {
              val locationOnScreen = IntArray(2)
              val locationInWindow = IntArray(2)
              view.getLocationOnScreen(locationOnScreen)
              view.getLocationInWindow(locationInWindow)
              // Shifts the frame by the view's window location minus its screen location; a view
              // at window (10, 20) and screen (10, 120) moves the frame by (0, -100).
              frame.offset(locationInWindow[0] - locationOnScreen[0], locationInWindow[1] - locationOnScreen[1])
              visibleFrame = IntRect(frame.left, frame.top, frame.right, frame.bottom)
            }
          }
        }
        visibleFrame
      }
    }
  }
}
