/*
 * Wraps a SpringAnimation over a FloatValueHolder and mirrors each frame into a Compose float
 * state. animateTo reconfigures the shared animation and retargets it, and cancel drops the
 * callbacks and stops it. cancelComplete and snapTo also replace the animation once animateTo has
 * changed its settings.
 */
package com.ralbevio.coui.motion

import androidx.compose.runtime.mutableFloatStateOf
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import kotlin.math.pow

/**
 * 基于 [SpringAnimation] 的 Compose 弹性动画。
 *
 * @param initial 初始值
 * @param minimumChange 动画结束时的最小可见变化量，默认为 1f
 * @param onUpdate 动画每帧更新时的回调
 */
class CouiSpring(
    initial: Float,
    val minimumChange: Float = 1f,
    val onUpdate: () -> Unit = {},
) {
    // This evaluates to -Float.MAX_VALUE, so the range is effectively unbounded.
    val minValue = (-Float.MAX_VALUE).coerceAtMost(0f)
    val maxValue = Float.MAX_VALUE

    val holder = FloatValueHolder(initial)
    var animation = newAnimation()

    val position = mutableFloatStateOf(initial)

    var onFrame: ((Float) -> Unit)? = null
    var onEnd: (() -> Unit)? = null

    // animateTo sets this so that cancelComplete knows the current animation carries changed
    // spring settings.
    var needsReset = false

    /**
     * 执行动画到指定的目标位置。
     *
     * @param target 目标位置
     * @param period 周期
     * @param dampingRatio 从 1f 中扣除的阻尼比，默认为 0f
     * @param visibilityThreshold 动画结束时的最小可见变化量，默认为构造时的值
     * @param initialVelocity 起始速度，为 null 时表示不改变
     * @param onPositionChanged 动画每帧更新时的回调
     * @param onActionEnd 动画结束时的回调
     */
    fun animateTo(target: Float, period: Float, dampingRatio: Float = 0f, visibilityThreshold: Float = minimumChange, initialVelocity: Float? = null, onPositionChanged: ((Float) -> Unit)? = null, onActionEnd: (() -> Unit)? = null) {
        this.onFrame = onPositionChanged
        this.onEnd = onActionEnd

        needsReset = true

        animation.spring.run {
            // dampingRatio is a deduction: 0f gives critical damping of 1, and 0.4f gives 0.6.
            setDampingRatio(1f - dampingRatio)
            // The stiffness is the squared angular frequency; a period of 0.5 gives (4π)² ≈ 158.
            setStiffness((2 * Math.PI / period).pow(2.0).toFloat())
        }
        animation.setMinimumVisibleChange(visibilityThreshold)
        animation.run {
            setMinValue(minValue)
            setMaxValue(maxValue)
        }

        // While the animation is running it keeps its own value and velocity, so retargeting
        // carries on smoothly.
        if (!animation.isRunning) animation.setStartValue(position.floatValue.coerceIn(minValue, maxValue))
        if (initialVelocity != null) animation.setStartVelocity(initialVelocity)

        animation.animateToFinalPosition(target)
    }

    /**
     * 停止当前的动画。
     */
    fun cancel() {
        onFrame = null
        onEnd = null

        animation.cancel()
    }

    /**
     * 停止动画，并在需要时重新创建 [SpringAnimation]。
     */
    fun cancelComplete() {
        cancel()

        // A fresh animation restores the default threshold and a spring that rests at the holder's
        // value.
        if (needsReset) {
            animation = newAnimation()
            needsReset = false
        }
    }

    /**
     * 创建一个新的 [SpringAnimation] 实例。
     */
    fun newAnimation(): SpringAnimation = SpringAnimation(holder)
        .setSpring(SpringForce(holder.value))
        .setMinimumVisibleChange(minimumChange)
        .addUpdateListener { _, value, _ ->
            position.floatValue = value
            onFrame?.invoke(value)
            onUpdate()
        }
        .addEndListener { _, canceled, _, _ ->
            if (!canceled) onEnd?.invoke()
        }

    /**
     * 快速修改动画的数值
     */
    fun snapTo(value: Float) {
        // Cancelling first keeps the running animation from writing over the new value.
        cancelComplete()

        holder.value = value
        position.floatValue = value
    }
}
