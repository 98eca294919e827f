/*
 * Dispatches on $r8$classId to one of ten single-argument callbacks used by layout, drawing,
 * animation, scrolling, snapshot-flow, focus and pointer code. Each case reads up to three
 * captured values from f$0 to f$2 and casts the argument to the type it expects. Most cases return
 * Unit, case 5 returns a Boolean or null, and the last case returns a newly built object. The
 * fields must be assigned before invoke, since each case casts them to the types it needs.
 */
package com.ralbevio.coui.menu

import android.view.View
import androidx.collection.MutableScatterSet
import androidx.compose.animation.SharedTransitionScopeRootModifierNode
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationScope
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.ArcSplineKt
import androidx.compose.foundation.gestures.ContentInViewNode
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.runtime.MultiSubscriptionSnapshotFlowManager
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.focus.FocusOwnerImpl
import androidx.compose.ui.focus.FocusTargetNode
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RectKt
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.core.os.BundleKt
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.dialog.CouiDialogWindowKt
import com.ralbevio.coui.effect.FloatingPatch
import com.ralbevio.coui.switch_.CouiSwitchMotion
import com.ralbevio.coui.switch_.`SwitchKt$Switch$lambda$18$0$$inlined$onDispose$1`
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.`MathKt$$ExternalSyntheticBUOutline0`
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel

class `MenuKt$$ExternalSyntheticLambda24`(@JvmField val `$r8$classId`: Byte) : (Any?) -> Any? {
    @JvmField var `f$0`: Any? = null
    @JvmField var `f$1`: Any? = null
    @JvmField var `f$2`: Any? = null

    override fun invoke(argument: Any?): Any? {
        when (`$r8$classId`.toInt()) {
            0 -> {
                val view = `f$0` as View
                val provider = `f$1` as CouiMenuMotionPositionProvider
                val onAnchorUpdated = `f$2` as (Any?) -> Any?
                val coordinates = argument as LayoutCoordinates
                val locationOnScreen = IntArray(2)
                val locationInWindow = IntArray(2)
                view.getLocationOnScreen(locationOnScreen)
                view.getLocationInWindow(locationInWindow)
                // Converts the layout's own top-left corner to screen coordinates and rounds it to
                // whole pixels, giving the anchor's position on screen.
                val anchorOnScreen = BundleKt.round_k_4lQ0M(coordinates.localToScreen_MK_Hz9U(0L))
                // Subtracting the in-window location from the on-screen location gives the
                // window's origin on screen. For example, a view at (100, 300) on screen and (100,
                // 50) in its window gives origin (0, 250), so an anchor at (120, 400) on screen is
                // stored as (120, 150) in the window.
                val windowOffsetX = locationOnScreen[0] - locationInWindow[0]
                // Packed window origin on screen: x in the high 32 bits, y in the low 32 bits.
                val offset = IntOffset.box_impl(IntOffset.minus_qkQi6aY(anchorOnScreen,
                    ((locationOnScreen[1] - locationInWindow[1]).toLong() and 0xffffffffL) or (windowOffsetX.toLong() shl 32)))
                provider.`popupOriginInHostWindow$delegate`.value = offset
                // The callback runs after the delegate is written, so it sees the updated origin.
                onAnchorUpdated.invoke(provider)
                return Unit
            }
            1 -> {
                val measureScope = `f$0` as MeasureScope
                val node = `f$1` as SharedTransitionScopeRootModifierNode
                val placeable = `f$2` as Placeable
                val placementScope = argument as Placeable.PlacementScope
                val coordinates = placementScope.coordinates
                // Null coordinates leave both roots unchanged, but the placeable is still placed
                // at (0, 0) either way.
                if (coordinates != null) {
                    // The lookahead pass stores the shared scope's lookahead root, the normal pass its root.
                    if (measureScope.isLookingAhead) node.sharedScope.lookaheadRoot = coordinates
                    else node.sharedScope.root = coordinates
                }
                Placeable.PlacementScope.`place$default`(placementScope, placeable, 0, 0)
                return Unit
            }
            2 -> {
                val animatable = `f$0` as Animatable<Any?, *>
                val state = `f$1` as AnimationState<Any?, *>
                val wasClamped = `f$2` as Ref.BooleanRef
                val scope = argument as AnimationScope<Any?, *>
                // Called once per animation frame. The frame's values are first copied into the
                // animatable's own state, and then the frame value is clamped to the animatable's
                // bounds.
                ArcSplineKt.updateState(scope, animatable.internalState)
                val valueState = scope.`value$delegate`
                val clamped = animatable.clampToBounds(valueState.value)
                // Stop the animation once it runs past the animatable's bounds.
                if (clamped != valueState.value) {
                    // For example, with an upper bound of 1.0 and a frame value of 1.2, the
                    // animatable and the caller's AnimationState both become 1.0, the scope stops
                    // running, its cancel callback runs, and wasClamped tells the caller that the
                    // stop came from the bounds.
                    animatable.internalState.`value$delegate`.value = clamped
                    state.`value$delegate`.value = clamped
                    scope.`isRunning$delegate`.value = false
                    scope.onCancel.invoke()
                    wasClamped.element = true
                }
                return Unit
            }
            3 -> {
                val node = `f$0` as ContentInViewNode
                val job = `f$1` as Job
                val nestedScrollScope = `f$2` as `ScrollingLogic$nestedScrollScope$1`
                val floatValue = argument as Float
                // Turns the animation's float into a scroll delta whose sign depends on
                // reverseDirection, scrolls through the outer scrolling logic, and converts the
                // consumed offset back using the same sign.
                val sign = if (node.reverseDirection) 1.0f else -1.0f
                val delta = sign * floatValue
                val scrollingLogic = node.scrollingLogic
                val scrollOffset = scrollingLogic.reverseIfNeeded_MK_Hz9U(scrollingLogic.toOffset_tuRUvjQ(delta))
                val outerLogic = nestedScrollScope.`this$0`
                val consumed = scrollingLogic.toFloat_k_4lQ0M(scrollingLogic.reverseIfNeeded_MK_Hz9U(outerLogic.performScroll_3eAAhYA(outerLogic.outerStateScope,
                    scrollOffset, 1))) * sign
                // For example, when not reversed, a value of 10 becomes a delta of -10. If all of
                // it is consumed the result is 10 and scrolling goes on, but if only -4 is
                // consumed the result is 4, which is less than 10, so the job is cancelled with a
                // CancellationException naming both numbers.
                if (Math.abs(consumed) < Math.abs(floatValue)) {
                    val message = "Scroll animation cancelled because scroll was not consumed (" + consumed + " < " +
                        floatValue + ")"
                    val exception = CancellationException(message)
                    exception.initCause(null)
                    job.cancel(exception)
                }
                return Unit
            }
            4 -> {
                val keys = `f$0` as Set<*>
                val manager = `f$1` as MultiSubscriptionSnapshotFlowManager
                val collectorsRef = `f$2` as Ref.ObjectRef<Any?>
                // Only keys present in the changed set are looked up. A subscription is either a
                // single SendChannel or a MutableScatterSet of them. The list in collectorsRef is
                // created on the first match, so nothing is allocated when nothing matches.
                if (keys.contains(argument)) {
                    val subscription = manager.subscriptions.get(argument)
                    if (subscription != null) {
                        if (subscription is MutableScatterSet<*>) {
                            // Walk the set's metadata groups and collect every occupied slot.
                            val elements = subscription.elements
                            val metadata = subscription.metadata
                            // Each metadata long covers eight slots, one byte per slot, read from
                            // the low byte up by shifting after each slot. Slot s of group g maps
                            // to element 8g + s. With fewer than two longs, lastGroup is negative
                            // and nothing is read.
                            val lastGroup = metadata.size - 2
                            if (lastGroup >= 0) {
                                var group = 0
                                while (true) {
                                    var slots = metadata[group]
                                    if (((slots.inv() shl 7) and slots and -9187201950435737472L) != -9187201950435737472L) {
                                        // Every group but the last scans 8 slots. For example,
                                        // with lastGroup 2, group 0 gives (0 - 2).inv() = 1, which
                                        // ushr 31 turns into 0, so 8 slots. Group 2 gives 0.inv()
                                        // = -1, which ushr 31 turns into 1, so 7 slots, and the
                                        // early return after it ends the walk.
                                        val slotCount = 8 - ((group - lastGroup).inv() ushr 31)
                                        for (slot in 0 until slotCount) {
                                            if ((slots and 0xffL) < 128L) {
                                                val channel = elements[(group shl 3) + slot] as SendChannel<*>
                                                var collectors = collectorsRef.element
                                                if (collectors == null) {
                                                    collectors = ArrayList<Any?>()
                                                    collectorsRef.element = collectors
                                                }
                                                (collectors as MutableList<Any?>).add(channel)
                                            }
                                            slots = slots shr 8
                                        }
                                        if (slotCount != 8) {
                                            return Unit
                                        }
                                    }
                                    if (group == lastGroup) {
                                        return Unit
                                    }
                                    group++
                                }
                            }
                        } else {
                            val channel = subscription as SendChannel<*>
                            var collectors = collectorsRef.element
                            if (collectors == null) {
                                collectors = ArrayList<Any?>()
                                collectorsRef.element = collectors
                            }
                            (collectors as MutableList<Any?>).add(channel)
                        }
                    }
                }
                return Unit
            }
            5 -> {
                val sourceNode = `f$0` as FocusTargetNode
                val focusOwner = `f$1` as FocusOwnerImpl
                val onFound = `f$2` as (Any?) -> Any?
                val destination = argument as FocusTargetNode
                var found = false
                // The source node itself never counts as found, so it yields false. Landing on the
                // owner's root node calls m$1 with a message and returns null instead of a
                // Boolean. Any other node gets the result of onFound.
                if (destination != sourceNode) {
                    if (destination == focusOwner.rootFocusNode) {
                        `MathKt$$ExternalSyntheticBUOutline0`.`m$1`("Focus search landed at the root.")
                        return null
                    }
                    found = onFound.invoke(destination) as Boolean
                }
                return found
            }
            6 -> {
                val drawScope = `f$0` as LayoutNodeDrawScope
                val canvasDrawScope = drawScope.canvasDrawScope
                val node = `f$1` as DrawModifierNode
                val drawBlock = `f$2` as (Any?) -> Any?
                val target = argument as DrawScope
                // The draw node and each draw-context property are saved before the swap and put
                // back in finally blocks in reverse order. So even if drawBlock throws, the canvas
                // save and restore stay paired and the draw scope returns to its earlier node and
                // context.
                val previousDrawNode = drawScope.drawNode
                drawScope.drawNode = node
                try {
                    // Point the canvas draw scope at the target's draw context while the block runs.
                    val targetDensity = target.drawContext.density
                    val targetLayoutDirection = target.drawContext.layoutDirection
                    val canvas = target.drawContext.canvas
                    val targetSize = target.drawContext.getSize_NH_jbRc()
                    val targetLayer = target.drawContext.mMenuProviders as GraphicsLayer?
                    val previousDensity = canvasDrawScope.drawContext.density
                    val previousLayoutDirection = canvasDrawScope.drawContext.layoutDirection
                    val previousCanvas = canvasDrawScope.drawContext.canvas
                    val previousSize = canvasDrawScope.drawContext.getSize_NH_jbRc()
                    val drawContext = canvasDrawScope.drawContext
                    val previousLayer = drawContext.mMenuProviders as GraphicsLayer?
                    drawContext.density = targetDensity
                    drawContext.layoutDirection = targetLayoutDirection
                    drawContext.canvas = canvas
                    drawContext.setSize_uvyYCjk(targetSize)
                    drawContext.mMenuProviders = targetLayer
                    canvas.save()
                    try {
                        // The block receives the outer LayoutNodeDrawScope, not target, and it
                        // reaches target's canvas only through the swapped context.
                        drawBlock.invoke(drawScope)
                    } finally {
                        canvas.restore()
                        val restoredContext = canvasDrawScope.drawContext
                        restoredContext.density = previousDensity
                        restoredContext.layoutDirection = previousLayoutDirection
                        restoredContext.canvas = previousCanvas
                        restoredContext.setSize_uvyYCjk(previousSize)
                        restoredContext.mMenuProviders = previousLayer
                    }
                } finally {
                    drawScope.drawNode = previousDrawNode
                }
                return Unit
            }
            7 -> {
                val onOutsideState = `f$0` as MutableState<*>
                val sourceState = `f$1` as MutableState<*>
                val targetState = `f$2` as MutableState<*>
                val offset = argument as Offset
                val softInputModeLocal = CouiDialogWindowKt.LocalCouiDialogSoftInputMode
                // Nothing happens unless both coordinates are set and both are attached.
                val source = sourceState.value as LayoutCoordinates?
                val target = targetState.value as LayoutCoordinates?
                if (source != null && target != null && source.isAttached && target.isAttached) {
                    val width = (target.getSize_YbymL2g() shr 32).toInt().toFloat()
                    val height = (target.getSize_YbymL2g() and 0xffffffffL).toInt().toFloat()
                    // The offset is mapped from source space into target space. The packed result
                    // holds x's float bits in the high 32 bits and y's in the low 32, while the
                    // packed size holds width and height as ints in the same halves.
                    val position = target.localPositionOf_R5De75A(source, offset.packedValue)
                    val x = Float.fromBits((position shr 32).toInt())
                    // The bounds test includes 0 and excludes the size. For example, for a 200 by
                    // 100 target, the point (200, 50) lies outside and runs the callback, while
                    // (199.5, 50) does not.
                    val y = Float.fromBits((position and 0xffffffffL).toInt())
                    // Outside the target's bounds: run the stored callback.
                    if (!(y >= 0.0f && x < width && x >= 0.0f && y < height)) {
                        (onOutsideState.value as () -> Any?).invoke()
                    }
                }
                return Unit
            }
            8 -> {
                val patch = `f$0` as FloatingPatch
                val backdrop = `f$1` as CouiBackdrop
                val coordinates = `f$2` as LayoutCoordinates
                val scope = argument as DrawScope
                // Shifts drawing by minus the patch's top-left corner, so the backdrop and layers
                // draw in the patch's own coordinates. For example, bounds starting at (40, 10)
                // translate by (-40, -10), and the finally block translates back by (40, 10) even
                // if drawing throws.
                val bounds = patch.bounds
                val left = -bounds.left
                val top = -bounds.top
                (scope.drawContext.mOnInvalidateMenuCallback as DrawResult).translate(left, top)
                try {
                    backdrop.draw(scope, coordinates)
                    // The layers in patch.prefix are drawn after the backdrop and in iteration
                    // order, so later ones land on top of earlier ones.
                    val iterator = patch.prefix.iterator()
                    while (iterator.hasNext()) {
                        RectKt.drawLayer(scope, iterator.next() as GraphicsLayer)
                    }
                } finally {
                    (scope.drawContext.mOnInvalidateMenuCallback as DrawResult).translate(-left, -top)
                }
                return Unit
            }
            else -> {
                val motion = `f$0` as CouiSwitchMotion
                val touchPressedState = `f$1` as MutableState<*>
                val coordinatesState = `f$2` as MutableState<*>
                // Returns a new object that holds the switch motion and both state references,
                // rather than Unit, so each call yields a separate instance.
                val result = `SwitchKt$Switch$lambda$18$0$$inlined$onDispose$1`()
                result.`$state$inlined` = motion
                result.`$touchPressed$delegate$inlined` = touchPressedState
                result.`$coordinates$delegate$inlined` = coordinatesState
                return result
            }
        }
    }
}
