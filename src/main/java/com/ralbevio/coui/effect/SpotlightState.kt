/*
 * Drives a touch spotlight: press and move take pointer positions, three spring animations carry
 * them toward targets, and update listeners write the results into Compose state that draw turns
 * into shader uniforms. Progress runs on a 0..10000 spring and position on fractions of the
 * bounds, so bounds must hold the packed pixel width and height before move can place the light.
 * Release fades the light out while the listener widens its radius, and cancel stops everything
 * for good. Diagnostics go through onDiagnostic on press, on release and on the first lit draw
 * after each press.
 */
package com.ralbevio.coui.effect

import android.graphics.Paint
import android.graphics.RuntimeShader
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.IntSize
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import kotlin.math.PI
import kotlin.math.pow

/**
 * Holds the animated state used to render a Spotlight onto the UI.
 */
class SpotlightState(
    startRadius: Float,
    endRadius: Float,
    onDiagnostic: (SpotlightDiagnostic) -> Unit,
) {
    /**
     * Light centre as fractions of the bounds on each axis, 0..1 while inside them; the x and y
     * springs write into it every frame.
     */
    var position by mutableStateOf(Offset.Zero)
    /**
     * Pixel radius, set only by the progress listener from startRadius, endRadius and progress; 0
     * once the light is fully off.
     */
    var radius by mutableFloatStateOf(0f)
    /**
     * Light strength on 0..1, the progress spring value divided by 10000; draw does no work while
     * it is 0.
     */
    var progress by mutableFloatStateOf(0f)

    lateinit var progressValue: FloatValueHolder
    lateinit var progressAnimation: SpringAnimation
    lateinit var progressSpring: SpringForce
    lateinit var positionXValue: FloatValueHolder
    lateinit var positionXAnimation: SpringAnimation
    lateinit var positionYValue: FloatValueHolder
    lateinit var positionYAnimation: SpringAnimation
    var onDiagnostic = onDiagnostic

    var startRadius = startRadius
    var endRadius = endRadius
    /**
     * View size packed as width in the high 32 bits and height in the low 32 bits, as
     * IntSize.packedValue does; while it is 0, move does nothing.
     */
    var bounds: Long = 0L
    /**
     * True from release until the progress spring reaches 0; it blocks repeat releases and makes
     * the listener enlarge the radius.
     */
    var extinguishing = false
    var disposed = false
    /**
     * Set by press and cleared by the next lit draw, so FirstDraw is reported once per press.
     */
    var reportNextDraw = false

    init {
        // Progress runs on 0..10000; the two position springs run on fractions of the bounds.
        progressValue = FloatValueHolder(0f)
        progressSpring = createSpring(0.4f, 0f)
        // Listener kind 2 routes progress updates, and kinds 0 and 1 below route x and y; each
        // listener gets this state before any frame can run.
        progressAnimation = SpringAnimation(progressValue).setSpring(progressSpring)
            .addUpdateListener(SpotlightStateListener(2).also { it.state = this })
        positionXValue = FloatValueHolder(0f)
        // A minimum visible change of 0.001 suits values on a 0..1 range, where the default of one
        // whole unit would span the entire range.
        positionXAnimation = SpringAnimation(positionXValue).setSpring(createSpring(0.2f, 0f))
            .setMinimumVisibleChange(0.001f)
            .addUpdateListener(SpotlightStateListener(0).also { it.state = this })
        positionYValue = FloatValueHolder(0f)
        positionYAnimation = SpringAnimation(positionYValue).setSpring(createSpring(0.2f, 0f))
            .setMinimumVisibleChange(0.001f)
            .addUpdateListener(SpotlightStateListener(1).also { it.state = this })
    }

    companion object {
        @JvmStatic
        fun createSpring(stiffness: Float, dampingRatio: Float): SpringForce {
            val omega = (2 * PI / stiffness).pow(2).toFloat()
            return SpringForce().apply {
                this.stiffness = omega
                this.dampingRatio = 1f - dampingRatio
            }
        }
    }

    fun release() {
        // Does nothing after cancel or while a fade is already running; the diagnostic carries the
        // progress at the moment of release.
        if (disposed || extinguishing) return
        extinguishing = true
        onDiagnostic(`SpotlightDiagnostic$Released`(progress))
        // Restores the softer stiffness of about 246.7, because press swaps in a stiffer one, so
        // fading out is slower than lighting up.
        progressSpring.stiffness = ((2 * PI) / 0.4f).pow(2).toFloat()
        progressAnimation.animateToFinalPosition(0.0f)
    }

    /**
     * Lights up at [position] (in pixels within [bounds]); a null position turns the light off.
     */
    fun press(position: Offset?) {
        if (position == null) {
            release()
            return
        }
        // Places the light first, so a press from the off state snaps to the touch point before
        // progress rises. Move does nothing while bounds are 0, but the press still lights up.
        move(position)
        if (!disposed) {
            extinguishing = false
            reportNextDraw = true
            onDiagnostic.invoke(`SpotlightDiagnostic$Pressed`.INSTANCE)
            // 41.88…² is about 1755, roughly seven times the release stiffness, so the light comes
            // up fast.
            progressSpring.setStiffness(41.88790038338829.pow(2.0).toFloat())
            // 10000 is full strength; the listener divides by 10000 to get progress.
            progressAnimation.animateToFinalPosition(10000.0f)
        }
    }

    /**
     * Moves the light to [position] (in pixels within [bounds]); a null position turns it off.
     */
    fun move(position: Offset?) {
        if (position == null) {
            release()
            return
        }
        // Unpacks bounds. For example, 1080x2400 with a touch at (540, 600) gives (0.5, 0.25).
        val width = (bounds shr 32).toInt()
        val height = (bounds and 0xffffffffL).toInt()
        if (width <= 0 || height <= 0) return
        // Light position is kept relative to the bounds (0..1 on each axis).
        val normalized = Offset(position.x / width, position.y / height)
        if (!disposed) {
            // While the light is fully off, it jumps straight to the point instead of sliding in
            // from its last spot. The holders are set too, so later springs start from here.
            if (progressValue.value == 0.0f) {
                positionXValue.value = normalized.x
                positionYValue.value = normalized.y
                this.position = normalized
            } else {
                // While lit, the x and y springs follow the finger, and their listeners update
                // position each frame.
                positionXAnimation.animateToFinalPosition(normalized.x)
                positionYAnimation.animateToFinalPosition(normalized.y)
            }
        }
    }

    fun draw(drawScope: DrawScope, runtimeShader: RuntimeShader, spotlightStyle: SpotlightStyle, paint: Paint) {
        // Reading progress once keeps both checks and the intensity uniform on the same value
        // within a frame.
        val progress = progress
        val nativeCanvas = drawScope.drawContext.canvas.nativeCanvas
        val size = drawScope.size
        if (progress > 0.0f && size.width > 0.0f && size.height > 0.0f) {
            val hardwareAccelerated = nativeCanvas.isHardwareAccelerated
            val intSize = IntSize(size.width.toInt(), size.height.toInt())
            // Reported on any canvas, with the hardware flag, so the diagnostic shows whether the
            // shader path below will run.
            if (reportNextDraw) {
                reportNextDraw = false
                onDiagnostic.invoke(`SpotlightDiagnostic$FirstDraw`(hardwareAccelerated, intSize.packedValue, progress))
            }
        }
        // Software canvases skip the shader entirely.
        if (progress > 0.0f && size.width > 0.0f && size.height > 0.0f && nativeCanvas.isHardwareAccelerated) {
            val position = position
            runtimeShader.setFloatUniform("resolution", size.width, size.height)
            // The normalized position is turned back into pixels of the current draw size, and
            // intensity scales with progress, so the light dims as progress falls.
            runtimeShader.setFloatUniform("u_lightPosAndHeight", size.width * position.x, size.height * position.y, radius, spotlightStyle.intensity * progress)
            val color = spotlightStyle.color
            runtimeShader.setFloatUniform("u_lightColorAndAmbient", color.red, color.green, color.blue, spotlightStyle.ambient)
            runtimeShader.setFloatUniform("u_lightingParams", spotlightStyle.diffuse, spotlightStyle.lightHeight, spotlightStyle.noise, spotlightStyle.dither)
            paint.shader = runtimeShader
            // drawPaint fills the whole clip with the shader; the light's shape comes only from
            // the uniforms.
            nativeCanvas.drawPaint(paint)
        }
    }

    fun cancel() {
        // disposed turns later press, move and release calls into no-ops. Like the other animation
        // calls, cancel must run on the main thread.
        disposed = true
        progressAnimation.cancel()
        positionXAnimation.cancel()
        positionYAnimation.cancel()
    }
}
