/*
 * Dispatches one invoke method across seven bodies chosen by the class id, each reading its inputs
 * from the four f$ fields and the single argument p. Body 0 feeds spotlight state and style into a
 * runtime shader and paints it over the canvas, and body 1 advances every animation of an infinite
 * transition for one frame time. Bodies 2 and 3 drive scroll animations, and bodies 3 and 4 gather
 * pending mouse-wheel deltas. Body 5 builds a clip path from a shape and installs body 6 as the
 * draw block. Body 3 reads the fields of the instance in its f$3 directly, so that instance must
 * carry body 4's captures in the same order.
 */
package com.ralbevio.coui.effect

import android.graphics.Paint
import android.graphics.RuntimeShader
import androidx.compose.animation.core.AnimationScope
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.ArcSplineKt
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.foundation.gestures.MouseWheelScrollingLogicImpl
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.RectKt
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.util.VelocityTracker1D
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.unit.IntSize
import androidx.core.view.MenuHostHelper
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.motion.CouiTouchMotion
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope

// Shared function object: the class id picks which body runs, the f$ fields hold its captured values.
class `CouiSpotlightKt$$ExternalSyntheticLambda6`(@JvmField val `$r8$classId`: Byte) : Function1<Any?, Any?> {
    /**
     * The slots are filled after construction, and each body casts them to its own types, so a
     * slot holding the wrong type fails with ClassCastException at invoke time.
     */
    @JvmField var `f$0`: Any? = null
    @JvmField var `f$1`: Any? = null
    @JvmField var `f$2`: Any? = null
    @JvmField var `f$3`: Any? = null

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p: Any?): Any? {
        val unit = Unit
        // Any id above 5 falls to the else body, which expects the captures that body 5 sets.
        when (`$r8$classId`.toInt()) {
            0 -> {
                val spotlightState = `f$0` as SpotlightState
                val runtimeShader = `f$1` as RuntimeShader
                val spotlightStyle = `f$2` as SpotlightStyle
                val paint = `f$3` as Paint
                val drawScope = p as DrawScope
                val progress = spotlightState.progress
                val nativeCanvas = drawScope.drawContext.canvas.nativeCanvas
                val size = drawScope.size
                // The first-draw diagnostic fires once per raised reportNextDraw flag and only
                // while the light is visible and the area is non-empty. It is sent even on a
                // software canvas and carries whether hardware acceleration is on.
                if (progress > 0.0f && size.width > 0.0f && size.height > 0.0f) {
                    val hardwareAccelerated = nativeCanvas.isHardwareAccelerated
                    // The reported size is truncated toward zero, so a 100.7 by 40.2 area reports
                    // as 100 by 40.
                    val intSize = IntSize(size.width.toInt(), size.height.toInt())
                    if (spotlightState.reportNextDraw) {
                        spotlightState.reportNextDraw = false
                        spotlightState.onDiagnostic.invoke(SpotlightDiagnostic.FirstDraw(hardwareAccelerated, intSize, progress))
                    }
                }
                // The light itself is drawn only on a hardware-accelerated canvas, so a software
                // canvas gets the diagnostic but no shading.
                if (progress > 0.0f && size.width > 0.0f && size.height > 0.0f && nativeCanvas.isHardwareAccelerated) {
                    val position = spotlightState.position
                    runtimeShader.setFloatUniform("resolution", size.width, size.height)
                    // Position is held as a fraction of the size, so x 0.25 on a 400 px wide area
                    // puts the light at 100 px. Intensity is multiplied by progress, so the light
                    // fades in and out with it.
                    runtimeShader.setFloatUniform("u_lightPosAndHeight", size.width * position.x, size.height * position.y, spotlightState.radius, spotlightStyle.intensity * progress)
                    val color = spotlightStyle.color
                    runtimeShader.setFloatUniform("u_lightColorAndAmbient", color.red, color.green, color.blue, spotlightStyle.ambient)
                    runtimeShader.setFloatUniform("u_lightingParams", spotlightStyle.diffuse, spotlightStyle.lightHeight, spotlightStyle.noise, spotlightStyle.dither)
                    // drawPaint fills the whole current clip with the shader, so the visible shape
                    // of the light comes only from the shader and the clip.
                    paint.shader = runtimeShader
                    nativeCanvas.drawPaint(paint)
                }
                return unit
            }
            1 -> {
                val mutableState = `f$0` as MutableState<State<Long>?>
                val infiniteTransition = `f$1` as InfiniteTransition
                val floatRef = `f$2` as Ref.FloatRef
                val coroutineScope = `f$3` as CoroutineScope
                val frameTimeNanos = p as Long
                val playTimeState = mutableState.value
                // A non-null override state supplies the play time in place of the frame clock,
                // while startTimeNanos is still reset from the real frame time.
                val frameTime = if (playTimeState != null) playTimeState.value else frameTimeNanos
                val startTimeNanos = infiniteTransition.startTimeNanos
                val mutableVector = infiniteTransition._animations
                // An unset start time or a changed duration scale restarts the transition. Every
                // animation is flagged to take a new offset on its next frame, and the new scale
                // is cached in floatRef.
                if (startTimeNanos == Long.MIN_VALUE || floatRef.element != ArcSplineKt.getDurationScale(coroutineScope.coroutineContext)) {
                    infiniteTransition.startTimeNanos = frameTimeNanos
                    val content = mutableVector.content
                    val count = mutableVector.size
                    for (i in 0 until count) {
                        (content[i] as InfiniteTransition.TransitionAnimationState<*, *>).startOnTheNextFrame = true
                    }
                    floatRef.element = ArcSplineKt.getDurationScale(coroutineScope.coroutineContext)
                }
                val durationScale = floatRef.element
                // A zero scale snaps each value to its target and keeps it flagged, so it restarts
                // cleanly if the scale later becomes non-zero.
                if (durationScale == 0.0f) {
                    val content = mutableVector.content
                    val count = mutableVector.size
                    for (i in 0 until count) {
                        val transitionAnimationState = content[i] as InfiniteTransition.TransitionAnimationState<Any?, *>
                        transitionAnimationState.`value$delegate`.value = transitionAnimationState.animation.mutableTargetValue
                        transitionAnimationState.startOnTheNextFrame = true
                    }
                } else {
                    // Elapsed time is divided by the scale, so 200 ms past the start at scale 2
                    // plays as 100 ms of animation.
                    val playTimeNanos = ((frameTime - infiniteTransition.startTimeNanos) / durationScale).toLong()
                    val content = mutableVector.content
                    val count = mutableVector.size
                    var allFinished = true
                    for (i in 0 until count) {
                        val transitionAnimationState = content[i] as InfiniteTransition.TransitionAnimationState<Any?, *>
                        var finished = transitionAnimationState.isFinished
                        if (!finished) {
                            transitionAnimationState.`this$0`.`refreshChildNeeded$delegate`.value = false
                            // A flagged animation takes the current play time as its zero point,
                            // so it begins from its own start instead of jumping ahead.
                            if (transitionAnimationState.startOnTheNextFrame) {
                                transitionAnimationState.startOnTheNextFrame = false
                                transitionAnimationState.playTimeNanosOffset = playTimeNanos
                            }
                            val elapsedNanos = playTimeNanos - transitionAnimationState.playTimeNanosOffset
                            transitionAnimationState.`value$delegate`.value = transitionAnimationState.animation.getValueFromNanos(elapsedNanos)
                            finished = transitionAnimationState.animation.isFinishedFromNanos(elapsedNanos)
                            transitionAnimationState.isFinished = finished
                        }
                        if (!finished) {
                            allFinished = false
                        }
                    }
                    // The transition stays running while any animation is unfinished; an empty
                    // list leaves allFinished true and marks it not running.
                    infiniteTransition.`isRunning$delegate`.value = !allFinished
                }
                return unit
            }
            2 -> {
                val lastValue = `f$0` as Ref.FloatRef
                val scrollScope = `f$1` as ScrollScope
                val velocity = `f$2` as Ref.FloatRef
                val animationScope = p as AnimationScope<Float, AnimationVector1D>
                // Each frame scrolls by the change since the last animated value. Going from 30 to
                // 45, for example, asks for 15 px.
                val delta = animationScope.value - lastValue.element
                val consumed = scrollScope.scrollBy(delta)
                lastValue.element = animationScope.value
                // velocity keeps the latest animation velocity, converted from its vector form.
                velocity.element = animationScope.typeConverter.convertFromVector.invoke(animationScope.velocityVector)
                // If more than half a pixel of the requested delta went unconsumed, the scroll is
                // treated as blocked, so the animation is stopped and its cancel callback runs.
                if (abs(delta - consumed) > 0.5f) {
                    animationScope.`isRunning$delegate`.value = false
                    animationScope.onCancel.invoke()
                }
                return unit
            }
            3 -> {
                val mouseWheelScrollingLogicImpl = `f$0` as MouseWheelScrollingLogicImpl
                val longRef = `f$1` as Ref.LongRef
                val nestedScrollScope = `f$2` as `ScrollingLogic$nestedScrollScope$1`
                val pendingDeltaLambda = `f$3` as `CouiSpotlightKt$$ExternalSyntheticLambda6`
                val animationScope = p as AnimationScope<*, *>
                val valueState = animationScope.`value$delegate`
                val onCancel = animationScope.onCancel
                val isRunningState = animationScope.`isRunning$delegate`
                // longRef holds the amount scrolled so far, so subtracting it from the encoded
                // animated value gives this frame's delta.
                val encodedValue = mouseWheelScrollingLogicImpl.`$$delegate_0`.encode_sYkar0Y(valueState.value)
                val consumedValue = longRef.element
                val scrollAdapter = mouseWheelScrollingLogicImpl.`$$delegate_0`
                val delta = scrollAdapter.minus_donscBA(encodedValue, consumedValue)
                if (!scrollAdapter.isLowScrollingDelta_sgRZ0Mg(delta)) {
                    val offset = scrollAdapter.toOffset_GbI52rc(delta)
                    val scrollingLogic = nestedScrollScope.`this$0`
                    // A remainder that is not a low delta after scrolling through the outer scope
                    // means part went unconsumed. The animation is then cancelled without
                    // advancing longRef or draining pending wheel deltas.
                    if (!scrollAdapter.isLowScrollingDelta_sgRZ0Mg(scrollAdapter.minus_donscBA(delta,
                            scrollAdapter.toScrollValue_Yk_gXsc(scrollingLogic.performScroll_3eAAhYA(scrollingLogic.outerStateScope, offset, 1))))) {
                        isRunningState.value = false
                        onCancel.invoke()
                        return unit
                    }
                    // longRef advances by the full delta only after the scroll consumed it.
                    longRef.element = scrollAdapter.plus_donscBA(longRef.element, delta)
                }
                val consumedTotal = longRef.element
                // This step repeats body 4 inline with the captures of the instance in f$3. The
                // only difference is that the new target is measured against consumedTotal instead
                // of zero.
                val wheelLogic = pendingDeltaLambda.`f$0` as MouseWheelScrollingLogicImpl
                val objectRef = pendingDeltaLambda.`f$1` as Ref.ObjectRef<MouseWheelScrollingLogicImpl.MouseWheelScrollDelta>
                val targetValueRef = pendingDeltaLambda.`f$2` as Ref.LongRef
                val booleanRef = pendingDeltaLambda.`f$3` as Ref.BooleanRef
                val bufferedChannel = wheelLogic.channel
                val scrollValueAdapter = wheelLogic.`$$delegate_0`
                val mouseWheelScrollDelta = MouseWheelScrollingLogicImpl.sumOrNull(bufferedChannel)
                if (mouseWheelScrollDelta != null) {
                    val velocityTracker = wheelLogic.velocityTracker
                    val timeMillis = mouseWheelScrollDelta.timeMillis
                    val deltaValue = mouseWheelScrollDelta.value
                    (velocityTracker.mCardBackground as VelocityTracker1D)
                        .addDataPoint(timeMillis, Float.fromBits((deltaValue shr 32).toInt()))
                    (velocityTracker.`this$0` as VelocityTracker1D)
                        .addDataPoint(timeMillis, Float.fromBits((deltaValue and 0xffffffffL).toInt()))
                    val summedDelta = objectRef.element.plus(mouseWheelScrollDelta)
                    objectRef.element = summedDelta
                    targetValueRef.element = scrollValueAdapter.toScrollValue_Yk_gXsc(summedDelta.value)
                    booleanRef.element = !scrollValueAdapter.isLowScrollingDelta_sgRZ0Mg(scrollValueAdapter.minus_donscBA(targetValueRef.element, consumedTotal))
                }
                // A newly arrived wheel delta stops this animation and runs its cancel callback,
                // leaving the updated target in the captured refs.
                if (mouseWheelScrollDelta != null) {
                    isRunningState.value = false
                    onCancel.invoke()
                }
                return unit
            }
            4 -> {
                val mouseWheelScrollingLogicImpl = `f$0` as MouseWheelScrollingLogicImpl
                val objectRef = `f$1` as Ref.ObjectRef<MouseWheelScrollingLogicImpl.MouseWheelScrollDelta>
                val longRef = `f$2` as Ref.LongRef
                val booleanRef = `f$3` as Ref.BooleanRef
                val bufferedChannel = mouseWheelScrollingLogicImpl.channel
                val scrollValueAdapter = mouseWheelScrollingLogicImpl.`$$delegate_0`
                // A null result leaves all refs untouched, and the body then returns false.
                val mouseWheelScrollDelta = MouseWheelScrollingLogicImpl.sumOrNull(bufferedChannel)
                if (mouseWheelScrollDelta != null) {
                    val velocityTracker = mouseWheelScrollingLogicImpl.velocityTracker
                    val timeMillis = mouseWheelScrollDelta.timeMillis
                    // The packed delta holds two floats. The high 32 bits go to one tracker and
                    // the low 32 bits to the other, both stamped with the delta's time.
                    val deltaValue = mouseWheelScrollDelta.value
                    (velocityTracker.mCardBackground as VelocityTracker1D)
                        .addDataPoint(timeMillis, Float.fromBits((deltaValue shr 32).toInt()))
                    (velocityTracker.`this$0` as VelocityTracker1D)
                        .addDataPoint(timeMillis, Float.fromBits((deltaValue and 0xffffffffL).toInt()))
                    // Deltas accumulate in objectRef across calls, so the target in longRef is the
                    // running sum and not just the latest delta.
                    val summedDelta = objectRef.element.plus(mouseWheelScrollDelta)
                    objectRef.element = summedDelta
                    val targetValue = scrollValueAdapter.toScrollValue_Yk_gXsc(summedDelta.value)
                    longRef.element = targetValue
                    booleanRef.element = !scrollValueAdapter.isLowScrollingDelta_sgRZ0Mg(scrollValueAdapter.minus_donscBA(targetValue, 0L))
                }
                // The Boolean result tells the caller whether any delta was taken from the
                // channel.
                return mouseWheelScrollDelta != null
            }
            5 -> {
                val shape = `f$0` as Shape
                val drawBlock = `f$1` as Function1<Any?, Any?>?
                val couiTouchMotion = `f$2` as CouiTouchMotion
                val couiPressMotion = `f$3` as CouiPressMotion
                val cacheDrawScope = p as CacheDrawScope
                // The path is built in the cache block from the current size and layout direction,
                // and the motion values are read later, in the draw body.
                val path = Path()
                path.addOutline(shape.createOutline(cacheDrawScope.cacheParams.size, cacheDrawScope.cacheParams.layoutDirection, cacheDrawScope))
                val drawLambda = `CouiSpotlightKt$$ExternalSyntheticLambda6`(6)
                drawLambda.`f$0` = drawBlock
                drawLambda.`f$1` = couiTouchMotion
                drawLambda.`f$2` = couiPressMotion
                drawLambda.`f$3` = path
                // The result carries body 6 as its draw block, with the path captured alongside
                // the motion objects.
                val drawResult = DrawResult(0, false)
                drawResult.block = drawLambda
                cacheDrawScope.drawResult = drawResult
                return drawResult
            }
            else -> {
                val drawBlock = `f$0` as Function1<Any?, Any?>?
                val couiTouchMotion = `f$1` as CouiTouchMotion
                val couiPressMotion = `f$2` as CouiPressMotion
                val path = `f$3` as AndroidPath
                val drawScope = p as LayoutNodeDrawScope
                val canvasDrawScope = drawScope.canvasDrawScope
                // Content is drawn first and untransformed. Only the extra block gets the motion
                // transform and the clip, so a null block draws the content alone.
                drawScope.drawContent()
                if (drawBlock != null) {
                    val drawContext = canvasDrawScope.drawContext
                    val previousSize = drawContext.getSize_NH_jbRc()
                    // Each save is paired with a restore and a size reset in finally, so an
                    // exception in the block still leaves the canvas and size as they were.
                    drawContext.canvas.save()
                    try {
                        val transform = drawContext.mOnInvalidateMenuCallback as DrawResult
                        // The touch translation is applied before the scale. The scales add as
                        // offsets from 1, so a touch scale of 1.05 with a press scale of 0.9 gives
                        // 0.95.
                        transform.translate(couiTouchMotion.translationX.value, couiTouchMotion.translationY.value)
                        // Touch scale and press scale are combined around the center of the drawing area.
                        transform.scale_0AR0LA0(
                            couiTouchMotion.scaleX.value + couiPressMotion.scale.value - 1.0f,
                            couiTouchMotion.scaleY.value + couiPressMotion.scale.value - 1.0f,
                            RectKt.getCenter_uvyYCjk((transform.block as MenuHostHelper).getSize_NH_jbRc())
                        )
                        val clipContext = canvasDrawScope.drawContext
                        val clipPreviousSize = clipContext.getSize_NH_jbRc()
                        clipContext.canvas.save()
                        try {
                            ((clipContext.mOnInvalidateMenuCallback as DrawResult).block as MenuHostHelper)
                                .canvas.clipPath(path, ClipOp.Intersect)
                            // The block draws inside both the transform and the shape clip, and
                            // clipPath intersects with any clip already in place.
                            drawBlock.invoke(drawScope)
                        } finally {
                            // The inner restore undoes only the clip, leaving the outer save to
                            // undo the transform.
                            clipContext.canvas.restore()
                            clipContext.setSize_uvyYCjk(clipPreviousSize)
                        }
                    } finally {
                        drawContext.canvas.restore()
                        drawContext.setSize_uvyYCjk(previousSize)
                    }
                }
                return unit
            }
        }
    }
}
