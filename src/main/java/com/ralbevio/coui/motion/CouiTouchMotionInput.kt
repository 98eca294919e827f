/*
 * Drives a CouiTouchMotion from pointer input so that the target follows the finger with a rubber
 * band and stretches along the drag. When no primary pointer exists, a press sets the bounds, the
 * maximum scale and the origins. Later moves of the primary pointer animate translation and
 * per-axis scale, and the final release passes the measured fling velocity to motion.release.
 * Positions are turned into window coordinates through motion.coordinates, and events are skipped
 * until those coordinates are attached. Between events the handler keeps a primary pointer, a
 * velocity pointer and one Android VelocityTracker per pointer. Every path that clears the
 * trackers recycles them first.
 */
package com.ralbevio.coui.motion

import android.view.MotionEvent
import android.view.VelocityTracker
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * enabled is read once when the handler starts, and so is targetSize. The other fields are read
 * live on each event.
 */
internal class CouiTouchMotionInput : PointerInputEventHandler {
    var enabled: Boolean = false
    lateinit var motion: CouiTouchMotion
    /**
     * When set, this gives the bounds for a new gesture from its press position, and a null result
     * skips that event. It also lets a pointer that is already pressed start a gesture when there
     * is no primary pointer.
     */
    var targetSize: ((Offset) -> IntSize?)? = null
    /**
     * When true, moving pressed changes are consumed once the drag passes touch slop, and they
     * stay consumed until the gesture ends.
     */
    var consumeDrag: Boolean = false
    var cancelOnConsumedMove: Boolean = false

    override suspend fun PointerInputScope.invoke() {
        if (enabled.not()) return
        val velocityTrackers = LinkedHashMap<PointerId, CouiVelocityTracker>()
        // This is taken from the first event of a gesture and given to every tracker created in
        // that gesture, including trackers for pointers added later.
        var downTime = 0L
        val targetSize = targetSize
        try {
            awaitPointerEventScope {
                var primaryId: PointerId? = null
                var velocityId: PointerId? = null
                var dragConsumed = false
                var downPosition = Offset.Zero
                var isCancelling = false

                // Releases with zero velocity and forgets all pointers. downPosition is left as it
                // is because the next gesture start overwrites it.
                fun cancelTouch() {
                    motion.release(Offset.Zero)
                    for (velocityTracker in velocityTrackers.values) velocityTracker.tracker.recycle()
                    velocityTrackers.clear()
                    primaryId = null
                    velocityId = null
                    dragConsumed = false
                }

                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val changes = event.changes
                    if (event.isCouiTouchCancelled()) {
                        cancelTouch()
                        // After an explicit cancel event, handling resumes at once. Without
                        // targetSize, though, a new gesture still needs a fresh down, because a
                        // pointer that stays pressed is never picked up.
                        isCancelling = false
                        continue
                    }
                    // After a cancel, ignore input until every pointer is up.
                    if (isCancelling) {
                        // The event on which the last pointer lifts is still skipped.
                        if (changes.any { a -> a.pressed }.not()) isCancelling = false
                        continue
                    }
                    val coordinates = motion.coordinates?.takeIf { it.isAttached } ?: continue
                    val deformDistance = motion.deformDistance
                    val stretchDistance = motion.stretchDistance
                    val newDown = changes.firstOrNull { a -> a.pressed && a.previousPressed.not() }
                    val primary = changes.firstOrNull { a -> a.id == primaryId }
                    // A new down always wins. If the primary pointer lifted, another pressed
                    // pointer takes over. Only when none is left is the lifted primary kept, so
                    // the release is processed. Example: fingers A (primary) and B are down and A
                    // lifts: B becomes the result, nothing is released, and the switch branch
                    // below moves the origins.
                    val resultChange = newDown ?: when {
                        primary != null && primary.pressed.not() -> changes.firstOrNull { a -> a.pressed } ?: primary
                        primary == null -> if (targetSize != null) changes.firstOrNull { a -> a.pressed } else null
                        else -> primary
                    } ?: continue
                    val pressed = resultChange.pressed
                    val position = resultChange.position
                    val id = resultChange.id
                    // The bounds only matter at the start of a gesture. Later events use the node
                    // size, which the code reads but does not use.
                    val bounds = if (primaryId == null && targetSize != null) {
                        targetSize(position) ?: continue
                    } else {
                        size
                    }
                    if (primaryId == null) {
                        downTime = resultChange.uptimeMillis
                        velocityId = id
                    }
                    // Every pointer in the event feeds its own tracker, historical samples first,
                    // all in window coordinates, so velocity survives a change of the primary
                    // pointer.
                    for (pointerInputChange in changes) {
                        val velocityTracker = velocityTrackers.getOrPut(pointerInputChange.id) {
                            CouiVelocityTracker().also {
                                it.downTime = downTime
                                it.tracker = VelocityTracker.obtain()
                            }
                        }
                        val isNewPrimary = primaryId == null && pointerInputChange.id == id
                        for (historicalChange in pointerInputChange.historical) {
                            velocityTracker.addMovement(historicalChange.uptimeMillis, MotionEvent.ACTION_MOVE, coordinates.localToWindow(historicalChange.position).packedValue)
                        }
                        // A pointer that becomes primary at the start of a gesture is logged as
                        // DOWN even if it was already pressed. This starts a fresh stream for it.
                        velocityTracker.addMovement(pointerInputChange.uptimeMillis, if (pointerInputChange.previousPressed.not() || isNewPrimary) MotionEvent.ACTION_DOWN else if (pointerInputChange.pressed.not()) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE, coordinates.localToWindow(pointerInputChange.position).packedValue)
                    }
                    val windowPosition = coordinates.localToWindow(position)
                    val currentPrimaryId = primaryId
                    if (currentPrimaryId == null) {
                        dragConsumed = false
                        val translationY = motion.translationY
                        val translationX = motion.translationX
                        val scaleY = motion.scaleY
                        val scaleX = motion.scaleX
                        // downPosition is still set below even when motion is disposed, so
                        // touch-slop checks keep working.
                        if (motion.disposed.not()) {
                            motion.cancel()
                            motion.targetSize = bounds
                            val width = bounds.width
                            val height = bounds.height
                            val area = width.toFloat() * height
                            val minSide = min(width, height)
                            // Larger and longer targets allow less growth.
                            motion.maximumScale = if (minSide != 0 && area > 38416.0f) {
                                val aspectFactor = (max(width, height).toFloat() / minSide - 1.0f) * 0.015f
                                max(1.03f, (1.0f - min(ln(area / 38416.0f) * 0.35f + aspectFactor, 1.0f)) * 0.17000008f + 1.03f)
                            } else {
                                1.2f
                            }
                            // Origins are shifted so that the current offset and scale continue smoothly.
                            motion.rubberOrigin = windowPosition - Offset(
                                CouiTouchMotion.inverseRubber(translationX.value, 0.05f, stretchDistance),
                                CouiTouchMotion.inverseRubber(translationY.value, 0.05f, stretchDistance)
                            )
                            // Only the larger of the two scales is carried into the deform origin.
                            // Example: with maximumScale 1.2 and scaleX 1.1 ≥ scaleY, the fraction
                            // is 0.1 / 0.2 = 0.5 of deformDistance, and only x is shifted.
                            val scaleXDominant = scaleX.value >= scaleY.value
                            val deform = CouiTouchMotion.inverseRubber(
                                min(((if (scaleXDominant) scaleX.value else scaleY.value) - 1.0f) / (motion.maximumScale - 1.0f), 1.0f) * deformDistance,
                                0.55f,
                                deformDistance
                            )
                            motion.deformOrigin = windowPosition - (if (scaleXDominant) Offset(deform, 0f) else Offset(0f, deform))
                            motion.dragging = true
                            // moved starts as true when the motion has not yet come back to rest
                            // from an earlier gesture.
                            motion.moved = 0f != translationX.value || 0f != translationY.value || 1f != scaleX.value || 1f != scaleY.value
                        }
                        // downPosition is the reference point for the touch-slop check.
                        downPosition = windowPosition
                    } else if (id != currentPrimaryId) {
                        // The tracked pointer changed: carry the jump between the pointers over to the origins.
                        val previousPosition = primary?.let { coordinates.localToWindow(it.position) }
                        if (previousPosition != null) {
                            // Example: primary at (100,100) and new pointer at (300,100) give a
                            // shift of (200,0), so the rubber and deform deltas do not jump.
                            val shift = windowPosition - previousPosition
                            downPosition += shift
                            motion.rubberOrigin += shift
                            motion.deformOrigin += shift
                        }
                    }
                    // Once the slop is crossed, dragConsumed keeps consumption on even if the
                    // pointer comes back near where it started.
                    if (consumeDrag && pressed && (dragConsumed || (windowPosition - downPosition).getDistance() > viewConfiguration.touchSlop)) {
                        dragConsumed = true
                        for (pointerInputChange in changes) if (pointerInputChange.pressed && pointerInputChange.position != pointerInputChange.previousPosition) pointerInputChange.consume()
                    }
                    if (newDown != null) velocityId = newDown.id
                    // If the velocity pointer lifts while others stay down, velocity follows the
                    // last pressed change in the event.
                    if (changes.any { a -> a.id == velocityId && a.pressed.not() } && changes.any { a -> a.pressed }) velocityId =
                        changes.findLast { a -> a.pressed }?.id
                    primaryId = id
                    if (pressed) {
                        // Nothing is animated on a down event or on the event where the primary
                        // pointer switched, because the old primary must still be pressed.
                        if (newDown == null && primary != null && primary.pressed && motion.dragging) {
                            val rubberDelta = windowPosition - motion.rubberOrigin
                            // A 5-pixel dead zone on each axis must be left before the translation
                            // moves.
                            if (abs(rubberDelta.x) >= 5.0f || abs(rubberDelta.y) >= 5.0f) {
                                motion.moved = true
                                motion.translationXSpring.animateTo(CouiTouchMotion.rubber(rubberDelta.x, 0.05f, stretchDistance), 0.15f, 0.15f)
                                motion.translationYSpring.animateTo(CouiTouchMotion.rubber(rubberDelta.y, 0.05f, stretchDistance), 0.15f, 0.15f)
                            }
                            val deformDelta = windowPosition - motion.deformOrigin
                            val deformX = abs(deformDelta.x)
                            val deformY = abs(deformDelta.y)
                            // Past this check at least one of deformX and deformY is 5 or more, so
                            // the weight denominators below are never zero.
                            if (!(deformX < 5.0f && deformY < 5.0f)) {
                                motion.moved = true
                                val stretchX = CouiTouchMotion.rubber(deformX, 0.55f, deformDistance) * (motion.maximumScale - 1.0f) / deformDistance + 1.0f
                                val stretchY = CouiTouchMotion.rubber(deformY, 0.55f, deformDistance) * (motion.maximumScale - 1.0f) / deformDistance + 1.0f
                                val weightX = deformX / (deformX + deformY)
                                val weightY = deformY / (deformX + deformY)
                                // Stretching along one axis squeezes the other, blended by the drag direction.
                                val targetScaleX = when {
                                    deformY == 0.0f -> stretchX
                                    deformX == 0.0f -> 1f / stretchY
                                    else -> exp(ln(stretchX) * weightX + ln(1f / stretchY) * weightY)
                                }
                                val targetScaleY = when {
                                    deformY == 0.0f -> 1f / stretchX
                                    deformX == 0.0f -> stretchY
                                    else -> exp(weightX * ln(1f / stretchX) + weightY * ln(stretchY))
                                }
                                motion.scaleXSpring.animateTo(targetScaleX, 0.15f, 0.15f)
                                motion.scaleYSpring.animateTo(targetScaleY, 0.15f, 0.15f)
                            }
                        }
                    } else {
                        val velocityTracker = velocityId?.let { velocityTrackers[it] }
                        val velocity = if (velocityTracker != null) {
                            val tracker = velocityTracker.tracker
                            // Units of 1 give pixels per millisecond with no cap. Example: 2 px/ms
                            // on x becomes a release velocity of 0.6.
                            tracker.computeCurrentVelocity(1, Float.MAX_VALUE)
                            Offset(tracker.xVelocity * 0.3f, tracker.yVelocity * 0.3f)
                        } else {
                            Offset.Zero
                        }
                        // Release happens only when the chosen change is not pressed, which by the
                        // selection above means no pointer is still down.
                        motion.release(velocity)
                        for (tracker in velocityTrackers.values) tracker.tracker.recycle()
                        velocityTrackers.clear()
                        primaryId = null
                        velocityId = null
                        dragConsumed = false
                    }
                    if (cancelOnConsumedMove) {
                        // The Final pass of the same event shows whether another handler consumed
                        // a moving press while a gesture is active. If so, the motion is cancelled
                        // and input is ignored until every pointer is up.
                        val movedEvent = awaitPointerEvent(PointerEventPass.Final)
                        if (primaryId != null && movedEvent.changes.any { a -> a.isConsumed && a.pressed && a.position != a.previousPosition }) {
                            cancelTouch()
                            isCancelling = true
                        }
                    }
                }
            }
        } finally {
            // Runs when the pointer-input coroutine ends, so trackers are recycled and the motion
            // is let go even in the middle of a gesture.
            for (tracker in velocityTrackers.values) tracker.tracker.recycle()
            motion.release(Offset.Zero)
        }
    }
}
