/*
 * Adapts an Android Interpolator to Compose Easing, so platform curves can drive tween animations.
 */
package com.ralbevio.coui.dialog

import android.view.animation.Interpolator
import androidx.compose.animation.core.Easing

internal class InterpolatorEasing(private val interpolator: Interpolator) : Easing {
    override fun transform(fraction: Float): Float = interpolator.getInterpolation(fraction)
}
