/*
 * Drives press-and-slide selection for a menu list in an endless pointer loop. A gesture starts
 * only on a fresh single-finger down while the list is not scrolling and touch exploration is off.
 * Its position is mapped to an enabled item index, which is written into pressedIndex and
 * pressedIndicatorIndex. A scrollable menu only watches the gesture until release, scrolling or
 * slop. A non-scrollable menu lets the finger slide between items with haptic ticks, and on
 * release may call the current click callback.
 */
package com.ralbevio.coui.menu

import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ralbevio.coui.menu.CouiMenuListPointerInput.Companion.enabledItemIndexAt
import com.ralbevio.coui.motion.isCouiTouchCancelled
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.awaitCouiMenuPointerEvents(scrollState:ScrollState, accessibilityManager:AccessibilityManager?, selection:CouiMenuSelection, hapticFeedback:HapticFeedback, pointerInputScope:PointerInputScope, contentPaddingPx:Int, headerHeightPx:Int, itemTopsPx:ArrayList<Int>, itemHeightPx:Int, items:List<CouiMenuItem>, pressedIndex:MutableState<Int?>, pressedIndicatorIndex:MutableState<Int?>, dividerHeightPx:Int, currentOnItemClick:MutableState<(CouiMenuItem) -> Unit>) {
   while (true) {
      val downEvent = this.awaitPointerEvent(PointerEventPass.Initial)
      // Skips any event where not exactly one pointer is down, so multi-touch never starts a
      // gesture.
      if (downEvent.changes.count { it.pressed } != 1) {
         continue
      }
      val down = downEvent.changes.firstOrNull { it.pressed && !it.previousPressed && !it.isConsumed }
      if (down == null || scrollState.isScrollInProgress || (accessibilityManager != null && accessibilityManager.isTouchExplorationEnabled)) {
         continue
      }
      // Sliding selection is only tracked when the menu cannot scroll
      val cannotScroll = scrollState.maxValue == 0
      // Null when the press misses every enabled item, so a gesture can begin over padding or the
      // header.
      val downIndex = enabledItemIndexAt(pointerInputScope, contentPaddingPx, headerHeightPx, itemTopsPx, itemHeightPx, items, down.position)
      if (downIndex != null) {
         selection.restartIndicator()
      }
      pressedIndex.value = downIndex
      if (downIndex != null) {
         pressedIndicatorIndex.value = downIndex
      }
      // The item under the finger at the previous move; a release clicks this one, not the item
      // first pressed.
      var lastPressedIndex: Int? = downIndex
      var didPress = false
      var clickIndex: Int? = null
      while (true) {
         val event = this.awaitPointerEvent(PointerEventPass.Main)
         val changes = event.changes
         // Cancellation, a second finger or touch exploration ends the gesture without a click.
         if (event.isCouiTouchCancelled() || changes.count { it.pressed } > 1 || (accessibilityManager != null && accessibilityManager.isTouchExplorationEnabled)) {
            changes.forEach { it.consume() }
            break
         }
         val trackedChange = changes.firstOrNull { it.id == down.id }
         if (trackedChange == null || !trackedChange.pressed) {
            // A release of the tracked pointer picks the last hovered item, while a vanished
            // pointer picks none.
            clickIndex = if (trackedChange == null) null else lastPressedIndex
            break
         }
         val pointerPosition = trackedChange.position
         if (!cannotScroll) {
            // Give up the gesture once the list scrolls or the pointer moves past the touch slop
            if (scrollState.isScrollInProgress || abs(pointerPosition.y - down.position.y) > viewConfiguration.touchSlop) {
               break
            }
            continue
         }
         var hoverIndex = enabledItemIndexAt(pointerInputScope, contentPaddingPx, headerHeightPx, itemTopsPx, itemHeightPx, items, pointerPosition)
         // For example, with padding 8 and header height 40, y = 30 gives offsetY 22, which lies
         // over the header.
         val offsetY = pointerPosition.y - contentPaddingPx
         if (pointerPosition.x >= 0f && pointerPosition.x < pointerInputScope.size.width && offsetY >= 0f && offsetY < headerHeightPx) {
            // Over the header the current selection is kept
            hoverIndex = lastPressedIndex
            if (lastPressedIndex != null) {
               didPress = true
            }
         } else if (hoverIndex == null) {
            // Leaving the items clears the highlight but keeps pressedIndicatorIndex on the last
            // item.
            pressedIndex.value = null
            didPress = true
         } else if (hoverIndex != lastPressedIndex) {
            if (lastPressedIndex == null) {
               selection.restartIndicator()
            }
            hapticFeedback.performHapticFeedback(HapticFeedbackType(9))
            pressedIndex.value = hoverIndex
            pressedIndicatorIndex.value = hoverIndex
            // Returning to the first item does not reset didPress, because it is never set back to
            // false.
            if (hoverIndex != downIndex) {
               didPress = true
            }
         }
         lastPressedIndex = hoverIndex
         if (didPress || hoverIndex == null) {
            trackedChange.consume()
         }
      }
      // Only a slide, or a move off the items, arms didPress, so a still tap on one item calls
      // nothing here.
      if (didPress && clickIndex != null) {
         currentOnItemClick.value(items[clickIndex])
      }
      // The highlight is cleared after every gesture, including aborted ones.
      pressedIndex.value = null
   }
}
