/*
 * Turns pointer events into spotlight movement: a press places the light and starts its fade-in,
 * and later moves slide it toward the finger. Release, cancellation, a lost target or, optionally,
 * a move consumed elsewhere put the light out. The state and options are set on the fields before
 * the handler runs. currentInputTargetState can map each position to another layout, and
 * inputCoordinatesState supplies the layout the raw positions belong to.
 */
package com.ralbevio.coui.effect

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import com.ralbevio.coui.motion.isCouiTouchCancelled
import kotlin.math.pow

class SpotlightTouchInput : PointerInputEventHandler {
    /**
     * When true, a pressed move that was consumed by Final pass cancels the light, and input is
     * ignored until every pointer lifts.
     */
    @JvmField
    var cancelOnConsumedMove: Boolean = false
    /**
     * Called with a position and whether a pointer is already tracked. A null mapper means the
     * handler's own bounds are used, while a mapper returning null or a detached layout puts the
     * light out.
     */
    lateinit var currentInputTargetState: MutableState<((Offset, Boolean) -> LayoutCoordinates?)?>
    lateinit var inputCoordinatesState: MutableState<LayoutCoordinates?>
    @JvmField
    var interactive: Boolean = false
    lateinit var light: SpotlightState

    override suspend fun PointerInputScope.invoke() {
        val spotlightState = light
        // This return happens before the try, so a non-interactive handler never releases the
        // light.
        if (!interactive) {
            return
        }
        try {
            awaitPointerEventScope {
                var activePointer: PointerId? = null
                // Set once a consumed move cancelled the light; cleared when no pointer is pressed any more.
                var suppressed = false
                while (true) {
                    // Reading the Initial pass sees each event before children handle it.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val changes = event.changes
                    if (event.isCouiTouchCancelled()) {
                        activePointer = null
                        spotlightState.release()
                        suppressed = false
                        continue
                    }
                    if (suppressed) {
                        if (changes.none { it.pressed }) {
                            suppressed = false
                        }
                        continue
                    }
                    val isNewPress = activePointer == null
                    val downChange = changes.firstOrNull { it.pressed && !it.previousPressed }
                    val trackedChange = changes.firstOrNull { it.id == activePointer }
                    val inputTarget = currentInputTargetState
                    // A fresh down wins. Otherwise a still-pressed tracked pointer is used, or any
                    // pressed pointer if a mapper exists. If the tracked pointer lifted, another
                    // pressed pointer takes over, or the lifted one is used so its release is
                    // seen.
                    val change = downChange ?: (
                        if (trackedChange == null || trackedChange.pressed) {
                            trackedChange ?: if (inputTarget.value != null) changes.firstOrNull { it.pressed } else null
                        } else {
                            changes.firstOrNull { it.pressed } ?: trackedChange
                        }
                    ) ?: continue

                    var position = change.position
                    val coordinates = inputTarget.value?.invoke(position, !isNewPress)
                    if (inputTarget.value != null && (coordinates == null || !coordinates.isAttached)) {
                        spotlightState.release()
                        activePointer = null
                        continue
                    }
                    // A zero-sized target is skipped without changing the light.
                    val bounds = coordinates?.size ?: size
                    if (bounds.width <= 0 || bounds.height <= 0) {
                        continue
                    }
                    if (coordinates != null) {
                        // A missing or detached input layout skips the event without moving the
                        // light.
                        val inputCoordinates = inputCoordinatesState.value?.takeIf { it.isAttached } ?: continue
                        position = coordinates.localPositionOf(inputCoordinates, position)
                    }
                    spotlightState.bounds = bounds.packedValue
                    // Light position is kept relative to the bounds (0..1 on each axis).
                    val normalized = Offset(position.x / bounds.width, position.y / bounds.height)
                    if (!spotlightState.disposed) {
                        // While the light is fully off, the position jumps directly so the light
                        // does not glide in from an old spot; once lit, springs animate it toward
                        // the new point.
                        if (spotlightState.progressValue.value == 0.0f) {
                            spotlightState.positionXValue.value = normalized.x
                            spotlightState.positionYValue.value = normalized.y
                            spotlightState.position = normalized
                        } else {
                            spotlightState.positionXAnimation.animateToFinalPosition(normalized.x)
                            spotlightState.positionYAnimation.animateToFinalPosition(normalized.y)
                        }
                    }
                    activePointer = change.id
                    // Only the first press of a gesture starts the fade-in and asks for a
                    // first-draw report.
                    if (isNewPress && !spotlightState.disposed) {
                        spotlightState.extinguishing = false
                        spotlightState.reportNextDraw = true
                        spotlightState.onDiagnostic.invoke(`SpotlightDiagnostic$Pressed`.INSTANCE)
                        spotlightState.progressSpring.setStiffness(41.88790038338829.pow(2.0).toFloat())
                        spotlightState.progressAnimation.animateToFinalPosition(10000.0f)
                    }
                    // A release still updates the position before the light is released.
                    if (!change.pressed) {
                        activePointer = null
                        spotlightState.release()
                    }
                    if (cancelOnConsumedMove) {
                        // This waits for a Final pass, after children have had the chance to
                        // consume the move.
                        val finalEvent = awaitPointerEvent(PointerEventPass.Final)
                        if (activePointer != null &&
                            finalEvent.changes.any { it.isConsumed && it.pressed && it.position != it.previousPosition }
                        ) {
                            activePointer = null
                            spotlightState.release()
                            suppressed = true
                        }
                    }
                }
            }
        } finally {
            // The light is released however the loop ends, including cancellation of the gesture
            // coroutine.
            spotlightState.release()
        }
    }
}
