/*
 * Forwards each spring frame into a CouiFabExpansion, writing either the scale or the horizontal
 * translation as chosen at construction.
 */
package com.ralbevio.coui.motion

import androidx.dynamicanimation.animation.DynamicAnimation
import com.ralbevio.coui.navigation.CouiFabExpansion

/**
 * 将动画数值写入 [CouiFabExpansion] 的平移或缩放。
 */
class CouiSpringUpdateListener(
    private val expansion: CouiFabExpansion,
    private val isScale: Boolean,
) : DynamicAnimation.OnAnimationUpdateListener {
    /**
     * A frame value of 9500 sets the scale to 0.95, while translation values are written
     * unchanged.
     */
    override fun onAnimationUpdate(animation: DynamicAnimation<*>, value: Float, velocity: Float) {
        // 缩放动画的数值放大了 10000 倍
        if (isScale) expansion.scale = value / 10000f
        else expansion.translationX = value
    }
}
