/*
 * Runs one of three zero-argument actions, picked by $r8$classId, and reads their inputs from the
 * untyped fields f$0 to f$3. The actions dispatch a menu item click, retarget the
 * pressed-indicator offset animation, or update one child animation of an InfiniteTransition. Each
 * field must hold the type its case casts to before invoke is called, or the cast throws.
 */
package com.ralbevio.coui.menu

import androidx.cardview.widget.`CardView$1`
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimateAsState
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.TargetBasedAnimation
import androidx.compose.runtime.ParcelableSnapshotMutableState
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelayKt
import kotlinx.coroutines.flow.internal.`ChannelFlow$collect$2`

class `MenuKt$$ExternalSyntheticLambda22`(@JvmField val `$r8$classId`: Byte) : () -> Any? {
    @JvmField var `f$0`: Any? = null
    @JvmField var `f$1`: Any? = null
    @JvmField var `f$2`: Any? = null
    @JvmField var `f$3`: Any? = null

    override fun invoke(): Any? {
        when (`$r8$classId`.toInt()) {
            0 -> {
                // The state in f$3 is cleared before either handler runs, so it is already null
                // while the handler executes. If both action and onItemClick are null, the !!
                // throws NullPointerException.
                val action = `f$0` as (() -> Any?)?
                val onItemClick = `f$1` as ((CouiMenuItem?) -> Any?)?
                val item = `f$2` as CouiMenuItem?
                (`f$3` as ParcelableSnapshotMutableState<Any?>).value = null
                // An item's own action takes precedence over the list-wide click handler.
                if (action != null) {
                    action.invoke()
                } else {
                    onItemClick!!.invoke(item)
                }
                return Unit
            }
            1 -> {
                val animateState = `f$0` as AnimateAsState
                val targetValue = `f$1` as Dp
                val typeConverter = `f$2` as `CardView$1`
                val animationSpec = `f$3` as AnimationSpec<*>
                var animatableReplaced = false
                val animatable = animateState.animatable
                // An animatable with a different converter or label is replaced by one that starts
                // from the old animatable's current value.
                if (animatable.typeConverter !== typeConverter || animatable.label != "couiMenuPressedIndicatorOffsetY") {
                    animateState.animatable = Animatable(animateState.animatable.value, typeConverter, null,
                        "couiMenuPressedIndicatorOffsetY")
                    animatableReplaced = true
                }
                // A running job is cancelled when the target changed or the animatable was
                // replaced. A new job is launched only when the animatable's target still differs
                // from targetValue, and it starts undispatched, so it begins running inside this
                // call.
                if (targetValue != animateState.animatable.`targetValue$delegate`.value || animatableReplaced) {
                    val job = animateState.job
                    if (job != null) {
                        job.cancel(null)
                    }
                    if (animateState.animatable.`targetValue$delegate`.value != targetValue) {
                        animateState.job = DelayKt.`launch$default`(animateState.coroutineScope, null, CoroutineStart.UNDISPATCHED,
                            `ChannelFlow$collect$2`(animateState, targetValue, animationSpec, null, 1.toByte()), 1)
                    }
                }
                return Unit
            }
            else -> {
                val initialValue = `f$0` as Float
                val state = `f$1` as InfiniteTransition.TransitionAnimationState<Any?, *>
                val targetValue = `f$2` as Float
                val spec = `f$3` as InfiniteRepeatableSpec<Any?>
                // Restart the animation only when its start or end value changed.
                if (initialValue != state.initialValue || targetValue != state.targetValue) {
                    // A change builds a fresh TargetBasedAnimation from the new pair, flags the
                    // parent transition to refresh its children, and marks this child unfinished
                    // so it starts on the next frame. For example, changing 0f to 1f into 0f to
                    // 0.5f restarts it, while setting 0f to 1f again does nothing.
                    state.initialValue = initialValue
                    state.targetValue = targetValue
                    state.animation = TargetBasedAnimation(spec, state.typeConverter, initialValue, targetValue, null)
                    state.`this$0`.`refreshChildNeeded$delegate`.value = true
                    state.isFinished = false
                    state.startOnTheNextFrame = true
                }
                return Unit
            }
        }
    }
}
