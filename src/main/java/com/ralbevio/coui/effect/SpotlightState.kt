package com.ralbevio.coui.effect

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import kotlin.math.PI
import kotlin.math.pow

/**
 * Holds the animated state used to render a Spotlight onto the UI.
 */
class SpotlightState {
    var position by mutableStateOf(Offset.Zero)
    var radius by mutableFloatStateOf(0f)
    var progress by mutableFloatStateOf(0f)

    lateinit var progressValue: FloatValueHolder
    lateinit var progressAnimation: SpringAnimation
    lateinit var progressSpring: SpringForce
    lateinit var positionXValue: FloatValueHolder
    lateinit var positionXAnimation: SpringAnimation
    lateinit var positionYValue: FloatValueHolder
    lateinit var positionYAnimation: SpringAnimation
    lateinit var onDiagnostic: (SpotlightDiagnostic) -> Unit

    var startRadius = 0f
    var endRadius = 0f
    var bounds: Long = 0L
    var extinguishing = false
    var disposed = false
    var reportNextDraw = false

    companion object {
        @JvmStatic
        fun createSpring(stiffness: Float, dampingRatio: Float): SpringForce {
            // The stiffness argument acts as a period in seconds: 0.4 gives (2π/0.4)², about
            // 246.7.
            val omega = (2 * PI / stiffness).pow(2).toFloat()
            return SpringForce().apply {
                this.stiffness = omega
                // The dampingRatio argument acts as a bounce: 0.2 becomes a damping ratio of 0.8.
                this.dampingRatio = 1f - dampingRatio
            }
        }
    }

    fun release() {
        // Repeat calls while fading out, or after disposal, do nothing.
        if (disposed || extinguishing) return
        extinguishing = true
        onDiagnostic(SpotlightDiagnostic.Released(progress))
        // This equals a 0.4 s period, about 246.7. The listener finalizes once progress reaches 0.
        progressSpring.stiffness = ((2 * PI) / 0.4f).pow(2).toFloat()
        progressAnimation.animateToFinalPosition(0.0f)
    }
}
