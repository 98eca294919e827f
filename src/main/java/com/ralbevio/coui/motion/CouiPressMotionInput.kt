/*
 * Turns a press into a shrink animation when classId is 0, and otherwise passes each gesture to a
 * scroll-bar drag handler. In the press path, events are read in the Initial pass and only a
 * change from unpressed to pressed starts a new target on press.spring. The target is picked from
 * the node's area and aspect ratio, and press.release() runs when the press ends or the coroutine
 * stops. The classId decides whether press holds a CouiPressMotion or a CouiMenuScrollBar, and
 * press must be set before the handler runs. In the press path, enabled and cancelOnConsumedMove
 * are read once per run, so changing them later has no effect until the pointer input restarts.
 */
package com.ralbevio.coui.motion

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ralbevio.coui.menu.CouiMenuScrollBar
import com.ralbevio.coui.menu.handleScrollBarDrag
import kotlinx.coroutines.coroutineScope
import kotlin.math.max
import kotlin.math.min

internal class CouiPressMotionInput(private val classId: Byte) : PointerInputEventHandler {
    var enabled: Boolean = false
    var cancelOnConsumedMove: Boolean = false
    /**
     * Cast at run time to CouiPressMotion when classId is 0 and to CouiMenuScrollBar otherwise, so
     * a mismatch fails with a ClassCastException.
     */
    lateinit var press: Any

    override suspend fun PointerInputScope.invoke() {
        if (classId == 0.toByte()) {
            if (enabled.not()) return
            val press = press as CouiPressMotion
            val cancelOnConsumedMove = cancelOnConsumedMove
            var pressed = false
            var pressCanceled = false
            try {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        val anyPressed = event.changes.any { a -> a.pressed }
                        // A cancelled touch, or a press cancelled by a consumed move, counts as
                        // not pressed even while fingers stay down.
                        val pressedNow = pressCanceled.not() && event.isCouiTouchCancelled().not() && anyPressed
                        if (pressedNow && pressed.not()) {
                            val width = size.width
                            val height = size.height
                            // A zero size is skipped because both the area fraction and the aspect
                            // ratio would divide by it.
                            if (press.disposed.not() && width > 0 && height > 0) {
                                val w = width.toFloat()
                                val h = height.toFloat()
                                val density = press.density
                                // Areas between (20dp)^2 and (150dp)^2 map onto the scale range.
                                val minArea = density * 20.0f * 20.0f * density
                                // Example with density 2: the range is 1600 to 90000, so a 200×100
                                // node gives (20000 − 1600) / 88400 ≈ 0.21 before interpolation.
                                val areaFraction = ((w * h - minArea) / (density * 150.0f * 150.0f * density - minArea))
                                    .coerceIn(0.0f, 1.0f)
                                val interpolator = CouiPressMotion.Interpolator
                                var scale = interpolator.getInterpolation(areaFraction) * 0.12f + 0.85f
                                // The ratio is at least 1. A 300×100 node gives 3, and 2.0 is the
                                // threshold for the candy shape.
                                val aspectRatio = max(w, h) / min(w, h)
                                press.candy = aspectRatio > 2.0f
                                // Aspect ratios from 2 to 15 map onto 0..1. A ratio of 3 gives (3
                                // − 2) / 13 ≈ 0.077.
                                val candyScale = interpolator.getInterpolation(((aspectRatio - 2.0f) / 13.0f)
                                    .coerceIn(0.0f, 1.0f)) * 0.15f + 0.85f
                                if (press.candy) {
                                    // For candy shapes, the area scale and the aspect scale are
                                    // averaged.
                                    scale = (scale + candyScale) * 0.5f
                                }
                                press.spring.animateTo(
                                    scale.coerceIn(0.4f, 1.0f),
                                    if (press.candy) 0.3f else 0.25f,
                                    visibilityThreshold = 0.001f,
                                    initialVelocity = 0.0f
                                )
                            }
                        }
                        // The press is released only on the change from pressed to unpressed.
                        if (pressedNow.not() && pressed) press.release()
                        pressed = pressedNow
                        // The consumed-move cancel stays in place until an event arrives with no
                        // pointer down.
                        if (anyPressed.not()) pressCanceled = false
                        if (cancelOnConsumedMove) {
                            // A moving pointer consumed by someone else cancels the press until all pointers are up.
                            val movedEvent = awaitPointerEvent(PointerEventPass.Final)
                            if (pressed && movedEvent.changes.any { a -> a.isConsumed && a.pressed && a.position != a.previousPosition }) {
                                press.release()
                                pressed = false
                                pressCanceled = true
                            }
                        }
                    }
                }
            } finally {
                // Runs when the pointer-input coroutine is cancelled, so a node that is still
                // pressed does not stay shrunk.
                if (pressed) {
                    press.release()
                }
            }
        } else {
            // In this path both flags must be true, and they are read only when the handler
            // starts.
            if (enabled && cancelOnConsumedMove) {
                val scrollBar = press as CouiMenuScrollBar
                coroutineScope {
                    // awaitEachGesture restarts the handler for every gesture. The outer coroutine
                    // scope is passed in so the drag handler can start work tied to this pointer
                    // input.
                    awaitEachGesture { handleScrollBarDrag(scrollBar, this@coroutineScope) }
                }
            }
        }
    }
}
