/*
 * Tracks one pointer gesture on the switch. On the first down it may start a drag from the thumb's
 * current translation, and it feeds the pointer into an Android VelocityTracker. After the touch
 * slop is passed it consumes each move and passes the raw position to motion.drag. On release it
 * hands the fling velocity to motion.attach or snaps back to the observed state, and any other
 * exit snaps back in finally. touchPressed stays true for the whole gesture, and the tracker is
 * recycled on every path.
 */
package com.ralbevio.coui.switch_

import android.view.MotionEvent
import android.view.VelocityTracker
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.LayoutCoordinates
import com.ralbevio.coui.motion.isCouiTouchCancelled
import kotlin.ranges.coerceIn

class CouiSwitchDragGesture(
  val motion: CouiSwitchMotion,
  val coordinates: MutableState<LayoutCoordinates?>,
  val widthPx: Float,
  val travel: Float,
  val touchPressed: MutableState<Boolean>,
) {
  /**
   * Called once per gesture by awaitEachGesture; it listens on the Initial pass, so it sees events
   * before its descendants do.
   */
  suspend fun AwaitPointerEventScope.trackGesture() {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val tracker = VelocityTracker.obtain()
    val downPosition = rawPosition(coordinates, currentEvent, down.position)
    // With neither a MotionEvent nor attached coordinates there is no position, so the gesture is
    // dropped before touchPressed is ever set.
    if (downPosition == null) {
      tracker.recycle()
      return
    }
    val downX = downPosition.x
    val downY = downPosition.y
    val drag = motion.drag
    val dragging: Boolean
    // A new drag starts only when no toggle animation runs and the drag is Idle; otherwise the
    // gesture still tracks press and release but never moves the thumb.
    if (!motion.toggle.animation.isRunning && drag.phase == CouiSwitchDrag.Phase.Idle) {
      motion.completedAttachment = null
      val start = motion.translation
      drag.horizontal.snapTo(start)
      drag.vertical.snapTo(0.0f)
      drag.start = start
      drag.downX = downX
      drag.downY = downY
      drag.deltaSatisfied = false
      drag.phase = CouiSwitchDrag.Phase.Drag
      motion.stretch = 1.0f
      dragging = true
    } else {
      dragging = false
    }
    if (dragging) {
      // The down is added to the tracker only for a new drag, so the velocity covers just this
      // gesture.
      sample(this, widthPx, travel, tracker, currentEvent, down.position.x)
    }
    touchPressed.value = true
    var completed = false
    var slopPassed = false
    try {
      while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.isCouiTouchCancelled()) {
          break
        }
        // The loop also ends if the original pointer is missing from the event, its change was
        // consumed elsewhere, or no position can be found; these exits snap back in finally.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        val pressed = change.pressed
        val position = change.position
        if (change.isConsumed) {
          break
        }
        val raw = rawPosition(coordinates, event, position) ?: break
        // Slop is measured in local coordinates from the down position; once it is exceeded it
        // stays set for the rest of the gesture.
        if (dragging && (position - down.position).getDistance() > viewConfiguration.touchSlop) {
          slopPassed = true
        }
        if (slopPassed) {
          // After slop every change is consumed, so handlers that see it later find it already
          // taken.
          change.consume()
          if (pressed) {
            sample(this, widthPx, travel, tracker, event, position.x)
            motion.drag(raw.x, raw.y)
          }
        }
        if (!pressed) {
          if (slopPassed) {
            // Velocity is in pixels per second, capped at 12000, and measured in the travel-mapped
            // x written by sample; yVelocity is always 0 because sample writes y as 0.
            tracker.computeCurrentVelocity(1000, 12000.0f)
            motion.attach(tracker.xVelocity, tracker.yVelocity)
          } else if (dragging) {
            motion.completedAttachment = null
            // A tap that starts a drag but never passes slop returns the thumb to the observed
            // state; this handler itself never toggles on a tap.
            motion.snap(motion.observed)
          }
          completed = true
          break
        }
        if (!slopPassed) {
          // Stop when a later handler consumed this pointer.
          val finalEvent = awaitPointerEvent(PointerEventPass.Final)
          if (finalEvent.changes.any { it.id == down.id && it.isConsumed }) {
            break
          }
        }
      }
    } finally {
      touchPressed.value = false
      // Cancellation or an early break leaves a drag unfinished, and snapping to observed keeps
      // the thumb from staying mid-track.
      if (!completed && dragging) {
        motion.completedAttachment = null
        motion.snap(motion.observed)
      }
      tracker.recycle()
    }
  }

  companion object {
    fun rawPosition(coordinates: MutableState<LayoutCoordinates?>, event: PointerEvent,
        position: Offset): Offset? {
      // Uses the platform event's raw coordinates when it has them; otherwise it converts through
      // the stored layout, which must still be attached, and returns null when neither is
      // available.
      val motionEvent = event.motionEvent
      if (motionEvent != null) {
        return Offset(motionEvent.rawX, motionEvent.rawY)
      }
      var value = coordinates.value
      if (value != null) {
        if (!value.isAttached) {
          value = null
        }
        if (value != null) {
          return value.localToWindow(position)
        }
      }
      return null
    }

    fun sample(
      scope: AwaitPointerEventScope,
      widthPx: Float,
      travel: Float,
      tracker: VelocityTracker,
      event: PointerEvent,
      x: Float,
    ) {
      val motionEvent = event.motionEvent ?: return
      val copy = MotionEvent.obtainNoHistory(motionEvent)
      // Works on a copy without history so the shared event is not changed; for a layout width of
      // 100, widthPx 60, travel 20 and x 50, ((50 - 20) / 60) * 20 gives 10, and any x below 20
      // clamps to 0.
      try {
        // Maps the pointer onto the thumb travel range for the velocity tracker.
        copy.setLocation(((x - (scope.size.width - widthPx) / 2.0f) / widthPx * travel).coerceIn(0.0f, travel),
            0.0f)
        tracker.addMovement(copy)
      } finally {
        copy.recycle()
      }
    }
  }
}
