/*
 * Draws a backdrop that is fully blurred near the top and fades to sharp toward the node's bottom
 * edge, then draws the surface lambda and the node's content over it. draw records the backdrop,
 * widened by a margin on every side, into a base layer. drawSource then runs it through two
 * runtime-shader layers: a horizontal blur, then a vertical one. Layers are taken from the
 * graphics context in onAttach and released in onDetach. The renderer caches the shaders for one
 * density and is rebuilt whenever it is cleared.
 */
package com.ralbevio.coui.effect

import android.graphics.RenderEffect
import android.graphics.RuntimeShader

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.requireGraphicsContext
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.CouiBackdropEffectScope

import kotlin.math.ceil

/**
 * 梯度模糊 DrawModifierNode：取像背景后按高度渐变模糊, 再绘制 surface 与内容。
 */
class GradientBackdropNode(
    var backdrop: CouiBackdrop,
    var surface: DrawScope.() -> Unit,
    var fadeHeightPx: Float,
    var referenceBlurRadiusPx: Float,
    var gradientSpeed: Float?,
) : Modifier.Node(),
    DrawModifierNode,
    GlobalPositionAwareModifierNode {

    /**
     * Index 0 records the source with the horizontal shader; index 1 draws index 0 with the
     * vertical shader.
     */
    var passes: List<GraphicsLayer> = emptyList()
    private var layer: GraphicsLayer? = null
    private var coordinates: LayoutCoordinates? = null
    private var effectScope: CouiBackdropEffectScope? = null
    /**
     * Null means draw must build new shaders; GradientBackdropElement.update clears it when a blur
     * parameter changes.
     */
    var renderer: CouiGradientRenderer? = null
    /**
     * Density the cached renderer was built with; a different recording density discards the
     * renderer.
     */
    private var rendererDensity: Density? = null

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        // backdrop.draw uses these coordinates, so a move changes which region is sampled and
        // needs a redraw.
        this.coordinates = coordinates
        invalidateDraw()
    }

    override fun onAttach() {
        layer = requireGraphicsContext().createGraphicsLayer()
        // Exactly two layers, matching the two shaders built in draw and indexed by drawSource.
        passes = List(2) { requireGraphicsContext().createGraphicsLayer() }
    }

    override fun onDetach() {
        passes.forEach { requireGraphicsContext().releaseGraphicsLayer(it) }
        passes = emptyList()
        // The renderer holds references to the passes just released, so it is dropped along with
        // them.
        renderer = null
        rendererDensity = null
        layer?.let { requireGraphicsContext().releaseGraphicsLayer(it) }
        layer = null
        coordinates = null
        effectScope = null
    }

    override fun ContentDrawScope.draw() {
        val coordinates = coordinates
        // With no coordinates, while detached or at zero size, the backdrop is skipped and only
        // the surface and content are drawn.
        if (coordinates != null && coordinates.isAttached && size.width > 0f && size.height > 0f) {
            // 密度或字体缩放变化时重建取像作用域
            val effectScope = effectScope?.takeIf { existing ->
                existing.recordingDensity.density == density && existing.recordingDensity.fontScale == fontScale
            } ?: CouiBackdropEffectScope(
                recordingDensity = Density(density, fontScale),
            ).also { this@GradientBackdropNode.effectScope = it }
            val recordingDensity = effectScope.recordingDensity
            effectScope.size = size
            // Reset until the renderer is known, then set to its blur margin below.
            effectScope.padding = 0f

            val renderer = renderer?.takeIf { rendererDensity == recordingDensity } ?: run {
                // 参考模糊半径先换算为 sigma, 再换算为着色器的卷积半径
                val blurRadius = ceil((referenceBlurRadiusPx * 0.57735f + 0.5f) * 3f / 2f).toInt()
                val created = CouiGradientRenderer()
                created.fadeHeightPx = fadeHeightPx
                created.gradientSpeed = gradientSpeed
                created.density = recordingDensity
                created.passes = passes
                val shaders = ArrayList<RuntimeShader>(2)
                for (index in 0 until 2) {
                    val speed = created.gradientSpeed
                    // Each fragment scales the radius by a ratio that is 1 above gradientTop and 0
                    // past gradientTop plus gradientHeight. A null speed uses smoothstep;
                    // otherwise the ratio is 1 − position^speed. Radii of 1 or less pass the pixel
                    // through. Otherwise Gaussian taps 2 px apart are summed along the pass
                    // direction, rescaled to the centre pixel's alpha and lightly dithered.
                    val shader = RuntimeShader(
                        """
                        const int in_blurRadius = $blurRadius;
                        const float PI = 3.1415926;
                        uniform shader child;
                        uniform float2 inputSize;
                        uniform float gradientTop;
                        uniform float gradientHeight;
                        uniform half2 in_blurOffset;

                        float4 sampleChild(float2 coord) {
                            return child.eval(clamp(coord, float2(0.5), inputSize - 0.5));
                        }

                        float getWeight(int i, int radius) {
                            float sigma = float(radius) / 3.0;
                            float value = (1.0 / sqrt(2.0 * PI * sigma * sigma))
                                * exp(float(-i * i) / (2.0 * sigma * sigma + 0.00000001));
                            return clamp(value, 0.0, 1.0);
                        }

                        float interleavedGradientNoise(float2 coord) {
                            const float3 magicNumbers = float3(0.06711056, 0.00583715, 52.9829189);
                            return fract(magicNumbers.z * fract(dot(coord, magicNumbers.xy)));
                        }

                        half4 main(float2 coord) {
                            float4 c = sampleChild(coord);
                            float position = clamp((coord.y - gradientTop) / gradientHeight, 0.0, 1.0);
                            // 通用入口保留 smoothstep；显式原厂分支使用 1-pow(1-ratio,speed)。
                            float ratio = ${if (speed == null) "smoothstep(0.0, 1.0, 1.0 - position)" else "1.0 - pow(position, $speed)"};
                            int radius = int(float(in_blurRadius) * ratio);
                            if (radius <= 1) return half4(c);
                            // 卷积结果恢复中心 alpha 后恒为零; 保留清晰端直通, 不截断低但非零的覆盖率。
                            if (c.a == 0.0) return half4(0.0);
                            float2 offset = float2(0.0);
                            float sumWeight = 0.0;
                            // 颜色累加与覆盖率归一保持 float，避免 half 舍入随整数半径形成横向色带。
                            float4 finalColor = float4(0.0);
                            for (int i = 1; i <= in_blurRadius; i++) {
                                if (i > radius) break;
                                float weight = getWeight(i, radius);
                                offset.x = min(in_blurOffset.x, float(radius)) * float(i);
                                offset.y = min(in_blurOffset.y, float(radius)) * float(i);
                                finalColor += sampleChild(coord - offset) * weight;
                                finalColor += sampleChild(coord + offset) * weight;
                                sumWeight += 2.0 * weight;
                            }
                            finalColor += c * (1.0 - sumWeight);
                            // 屏幕外没有页面采样; 恢复有效颜色但不扩张中心覆盖度, 避免顶边变暗或补成不透明。
                            if (finalColor.a <= 0.0) return half4(0.0);
                            finalColor = float4(finalColor.rgb * (c.a / finalColor.a), c.a);
                            float noise = interleavedGradientNoise(coord + 0.5) - 0.5;
                            finalColor.rgb = clamp(finalColor.rgb + noise * c.a / 200.0, float3(0.0), float3(c.a));
                            return half4(finalColor);
                        }
                        """.trimIndent()
                    )
                    // 第一遍水平模糊, 第二遍垂直模糊
                    shader.setFloatUniform("in_blurOffset", if (index == 0) 2f else 0f, if (index == 1) 2f else 0f)
                    shaders.add(shader)
                }
                created.shaders = shaders
                // A NaN height never equals a measured one, so the first drawSource always sets
                // the uniforms.
                created.lastSize = IntSize.Zero
                created.lastHeight = Float.NaN
                created.recordedSize = IntSize.Zero
                // Margin per side: taps are 2 px apart and at most blurRadius taps are taken, so a
                // tap reaches at most 2 × blurRadius px, plus one.
                created.padding = blurRadius * 2f + 1f
                created.passes.forEach { pass ->
                    pass.compositingStrategy = CompositingStrategy.Offscreen
                    pass.clip = true
                }
                this@GradientBackdropNode.renderer = created
                rendererDensity = recordingDensity
                created
            }
            // The scope grows by the blur margin so that edge taps read real backdrop pixels
            // instead of clamped edge pixels.
            effectScope.padding = renderer.padding
            // drawSource positions the gradient from this height.
            renderer.height = effectScope.size.height
            val maxRadius = ceil(effectScope.padding).toInt()

            val baseLayer = checkNotNull(layer)
            baseLayer.renderEffect = null
            // The negative offset makes the enlarged layer cover the node plus the margin on every
            // side.
            baseLayer.topLeft = IntOffset(-maxRadius, -maxRadius)
            baseLayer.record(
                density = recordingDensity,
                layoutDirection = layoutDirection,
                size = IntSize(
                    size.width.toInt() + maxRadius * 2,
                    size.height.toInt() + maxRadius * 2,
                ),
            ) {
                drawSource {
                    // Shifts the backdrop so the node's origin lands at (maxRadius, maxRadius)
                    // inside the padded layer.
                    translate(maxRadius.toFloat(), maxRadius.toFloat()) {
                        backdrop.draw(this, coordinates)
                    }
                }
            }
            drawLayer(baseLayer)
        }
        // The surface and content are drawn whether or not the backdrop was drawn.
        surface(this)
        drawContent()
    }

    fun DrawScope.drawSource(content: DrawScope.() -> Unit) {
        // Only called from draw after the renderer has been ensured, so this check holds there.
        val renderer = checkNotNull(renderer)
        val density = renderer.density
        val maxBlurRadius = renderer.padding
        val passes = renderer.passes
        if (size.width <= 0f || size.height <= 0f) return
        val inputSize = IntSize(size.width.toInt(), size.height.toInt())

        // Uniforms and render effects are rebuilt only when the padded size or the node height
        // changes.
        if (inputSize != renderer.lastSize || renderer.lastHeight != renderer.height) {
            renderer.shaders.forEachIndexed { index, shader ->
                shader.setFloatUniform("inputSize", inputSize.width.toFloat(), inputSize.height.toFloat())
                val gradientSpeed = renderer.gradientSpeed
                // For height 100, margin 39 and fadeHeightPx 30 with a null speed, gradientTop is
                // 109, so the fade ends at 139, the node's bottom. With a speed set, gradientTop
                // is 39 and the fade spans the whole node.
                val fadeHeightPx = if (gradientSpeed == null) renderer.fadeHeightPx else renderer.height
                shader.setFloatUniform("gradientTop", renderer.height + maxBlurRadius - fadeHeightPx)
                shader.setFloatUniform("gradientHeight", fadeHeightPx)
                passes[index].renderEffect = RenderEffect.createRuntimeShaderEffect(shader, "child").asComposeRenderEffect()
            }
            renderer.lastSize = inputSize
            renderer.lastHeight = renderer.height
        }

        val firstPassLayer = passes[0]
        // Re-recorded on every draw, so backdrop changes show up each frame.
        firstPassLayer.record(density, layoutDirection, inputSize) { content() }

        // Layer 1 only draws layer 0, so it is re-recorded only when the size or layout direction
        // changes.
        if (inputSize != renderer.recordedSize || renderer.recordedLayoutDirection != layoutDirection) {
            val secondPassLayer = passes[1]
            secondPassLayer.record(density, layoutDirection, inputSize) {
                drawLayer(firstPassLayer)
            }
            renderer.recordedSize = inputSize
            renderer.recordedLayoutDirection = layoutDirection
        }

        // The base layer already starts one margin above and left of the node, so the blurred
        // result drawn at its origin lines up with the node.
        drawLayer(passes[1])
    }
}
