/*
 * Holds the press-scale state: release springs back to 1 unless the motion was disposed, and
 * applyTo folds the current scale into a graphics layer.
 */
package com.ralbevio.coui.motion

import android.view.animation.PathInterpolator
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlinx.coroutines.Job

/**
 * 按压反馈的动效状态。
 *
 * @property spring [CouiSpring] 驱动实例
 * @property scale 当前的缩放倍数值
 */
class CouiPressMotion {
    var candy = false
    var density = 0f
    /**
     * CouiPressMotionLifetime sets this on cancellation, and after that release does nothing.
     */
    var disposed = false

    lateinit var lifetime: Job
    lateinit var spring: CouiSpring
    lateinit var scale: MutableFloatState

    /**
     * The period is 0.5, and the deducted damping gives a ratio of 0.5 with candy and 0.4
     * otherwise.
     */
    fun release() {
        if (!disposed) {
            spring.animateTo(
                1f,
                0.5f,
                if (candy) 0.5f else 0.6f,
                visibilityThreshold = 0.0001f,
            )
        }
    }

    /**
     * 把按压缩放叠加到图层上：与其他以 1 为基准的缩放相加。
     */
    fun applyTo(scope: GraphicsLayerScope) {
        // Only the deviation from 1 is added, so a scale of 0.95 lowers an existing scaleX of 1.2
        // to 1.15.
        scope.scaleX += scale.floatValue - 1f
        scope.scaleY += scale.floatValue - 1f
    }

    companion object {
        val Interpolator = PathInterpolator(0f, 0f, 0f, 1f)
    }
}
