package com.ralbevio.coui.menu

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import com.ralbevio.coui.backdrop.CouiBackdrop
import kotlin.math.ceil

/**
 * Blurs the backdrop behind the menu. Layer 0 downsamples the source, then layers 1 to 9 each
 * apply one blur pass to the layer before. The last one is scaled back up, so layers needs at
 * least 10 entries and blurShaders at most 9.
 */
class CouiMenuBlur(
    var backdrop: CouiBackdrop,
    var background: Color,
    var radius: Short,
    var downsampleShader: RuntimeShader,
    var blurShaders: ArrayList<RuntimeShader>,
    // downsample layer at index 0, followed by one layer per blur pass (10 in total)
    var layers: ArrayList<GraphicsLayer>,
) {
    /**
     * Size, density and direction the blur chain was last recorded with; the chain is re-recorded
     * only when one of them changes.
     */
    var recordedBlurSize = IntSize.Zero
    var recordedDensity: Density? = null
    var recordedLayoutDirection: LayoutDirection = LayoutDirection.Ltr
    var firstSize = IntSize.Zero

    private fun drawInputDim(
        dimColor: Float,
        drawScope: DrawScope,
    ) {
        // Dim
        if (dimColor > 0f) {
            drawScope.drawRect(color = Color.Black, alpha = dimColor)
        }
    }

    private fun drawSource(
        inputScale: Float,
        inputOffset: Offset,
        couiMenuBlur: CouiMenuBlur,
        contentCoordinates: LayoutCoordinates,
        drawScope: DrawScope
    ) {
        with(drawScope.drawContext) {
            val previousSize = size
            canvas.save()
            try {
                // The backdrop is drawn at screen scale, so undo inputScale and shift by
                // inputOffset into this menu's space.
                transform.scale(1 / inputScale, 1 / inputScale, Offset.Zero)
                transform.translate(-inputOffset.x, -inputOffset.y)
                couiMenuBlur.backdrop.draw(drawScope, contentCoordinates)
            } finally {
                canvas.restore()
                // canvas.restore() does not reset drawContext.size, so it is put back by hand.
                size = previousSize
            }
        }
    }

    internal fun draw(
        drawScope: DrawScope,
        contentCoordinates: LayoutCoordinates,
        inputScale: Float,
        inputOffset: Offset,
        dimColor: Float
    ) {
        val radius = radius
        val effectLayers = layers
        val couiMenuBlur = this
        val size = drawScope.size
        // localToScreen needs attached coordinates, and a zero-sized area has nothing to blur.
        if (!contentCoordinates.isAttached || size.width <= 0f || size.height <= 0f) {
            return
        }

        val topLeftScreen = contentCoordinates.localToScreen(Offset.Zero)
        val rightTopScreen = contentCoordinates.localToScreen(Offset(size.width, 0f))
        val leftBottomScreen = contentCoordinates.localToScreen(Offset(0f, size.height))

        // Vector lengths keep the measured size correct when the content is rotated.
        val screenHorizontalDistance = (rightTopScreen - topLeftScreen).getDistance() * inputScale
        val screenVerticalDistance = (leftBottomScreen - topLeftScreen).getDistance() * inputScale

        // checking if the sourceScreen size is safe to be scaling
        if (!screenHorizontalDistance.isFinite() || !screenVerticalDistance.isFinite() ||
            screenHorizontalDistance <= 0 || screenVerticalDistance <= 0
        ) {
            // Without a usable size, fall back to a flat background plus dim.
            drawScope.drawRect(background)
            drawInputDim(dimColor, drawScope)
            return
        }

        // downscale to lpx
        val inLpxX = ceil((screenHorizontalDistance / 16f)).toInt().coerceAtLeast(1)
        val inLpyY = ceil((screenVerticalDistance / 16f)).toInt().coerceAtLeast(1)

        val downsize = IntSize(inLpxX * 8, inLpyY * 8)
        val antiSize = IntSize(inLpxX * 2, inLpyY * 2)

        // Uniforms and effects are rebuilt only when the downsampled size changes.
        if (firstSize != downsize) {
            firstSize = downsize
            downsampleShader.setFloatUniform("inputSize", downsize.width.toFloat(), downsize.height.toFloat())
            effectLayers[0].renderEffect = RenderEffect.createRuntimeShaderEffect(
                downsampleShader, "child"
            ).asComposeRenderEffect()

            blurShaders.forEachIndexed { index, blurShader ->
                blurShader.setFloatUniform("inputSize", antiSize.width.toFloat(), antiSize.height.toFloat())
                // Example: radius 100 gives r = 1, so pass offsets run from 0.125 to 1.125. Radius
                // 10 gives 0.
                val r = ((radius - 10f) / 90f)
                val f = (index + 1).toFloat()
                val result = r * f / 8
                blurShader.setFloatUniform("in_blurOffset", result)

                effectLayers[index + 1].renderEffect = RenderEffect.createRuntimeShaderEffect(
                    blurShader, "child"
                ).asComposeRenderEffect()
            }
        }

        // Layer 0 is recorded every frame so it follows the current backdrop. The dim is drawn
        // inside it, so the dim is blurred too.
        effectLayers[0].record(drawScope, drawScope.layoutDirection, downsize) {
            drawRect(color = background)
            with(drawContext) {
                val previousSize = this.size
                canvas.save()
                try {
                    // `size` here is the outer draw size, not the layer's
                    transform.scale(
                        downsize.width / size.width, downsize.height / size.height, Offset.Zero
                    )

                    drawSource(
                        inputScale,
                        inputOffset,
                        couiMenuBlur,
                        contentCoordinates,
                        this@record
                    )
                } finally {
                    canvas.restore()
                    this.size = previousSize
                }
            }
            drawInputDim(dimColor, this)
        }

        if (recordedBlurSize != antiSize ||
            recordedDensity == null ||
            recordedDensity.let { it!!.density != drawScope.density || it.fontScale != drawScope.fontScale } ||
            recordedLayoutDirection != drawScope.layoutDirection
        ) {
            val density = drawScope.density
            val fontScale = drawScope.fontScale
            val newDensity = Density(density, fontScale)
            // Start recording at index = 1 because index = 0 handled by the downSampledEffect
            // and is already recorded above
            for (i in 1 until 10) {
                val previousLayer = effectLayers[i - 1]
                val currentLayer = effectLayers[i]
                currentLayer.record(newDensity, drawScope.layoutDirection, antiSize) {
                    drawLayer(previousLayer)
                }
            }
            recordedBlurSize = antiSize
            recordedDensity = newDensity
            recordedLayoutDirection = drawScope.layoutDirection
        }
        drawScope.drawContext.run {
            val previousSize = this.size
            canvas.save()
            try {
                // Scales the antiSize result up to the draw size, for example 38 to 300.
                transform.scale(
                    size.width / antiSize.width, size.height / antiSize.height, Offset.Zero
                )
                drawScope.drawLayer(effectLayers[9])
            } finally {
                canvas.restore()
                this.size = previousSize
            }
        }
    }
}
