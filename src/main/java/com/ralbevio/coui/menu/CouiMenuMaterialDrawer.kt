/*
 * Draws a menu's material surface once per frame as a draw lambda: the caller fills the public
 * fields, then the draw modifier calls invoke with a ContentDrawScope. Scale and offset come from
 * the menu motion frame merged with one or two touch motions. When layout coordinates are attached
 * and size, scale and offset are valid, invoke records the blur, or the base color plus backdrop,
 * into layer under an optional cached contour shader, then overlays a source layer faded by
 * bgAlpha. A color-blend tint, a padded outline highlight and the node's own content follow. A
 * lateinit field read on a path must be set first, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package com.ralbevio.coui.menu

import android.graphics.RenderEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isFinite
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.setCouiContourUniforms
import com.ralbevio.coui.motion.CouiTouchMotion

/** 菜单材质的绘制器：字段由调用方填好，每帧绘制时读取。 */
internal class CouiMenuMaterialDrawer : (ContentDrawScope) -> Unit {
    lateinit var layer: GraphicsLayer
    lateinit var backdrop: CouiBackdrop
    var blur: CouiMenuBlur? = null
    var sourceLayer: GraphicsLayer? = null
    var source: CouiMenuMaterialSource? = null
    var highlightLayer: GraphicsLayer? = null
    var tintEnabled = false
    var strokeHalfWidth = 0f
    var tintColor: Color = Color.Transparent
    var bgProgress: (() -> Float)? = null
    var edge: CouiMenuEdge? = null
    lateinit var motion: CouiMenuMotion
    var outerTouchMotion: CouiTouchMotion? = null
    var bgAlpha: (() -> Float)? = null
    lateinit var state: MutableState<LayoutCoordinates?>
    lateinit var shape: Shape
    var backgroundColor: Color = Color.Transparent
    var highlightPadding = 0
    lateinit var density: Density
    lateinit var touchMotion: CouiTouchMotion

    override fun invoke(scope: ContentDrawScope) {
        bgProgress?.invoke()
        // A missing provider gives 0 and out-of-range values are clamped, so 1.3 becomes 1; at 0
        // both the source layer and the highlight layer are skipped.
        val bgA = (bgAlpha?.invoke()?.toFloat() ?: 0f).coerceIn(0f, 1f)
        val frame = motion.frame
        val scale = frame.scale
        val touchMotion = touchMotion
        val outerTouchMotion = outerTouchMotion
        // With an outer motion, its scale multiplies the frame scale and the inner scale adds only
        // its offset from 1: frame 0.9, outer 1.1 and inner 0.95 give 0.99 + 0.95 - 1 = 0.94.
        // Without one, 0.9 × 0.95 = 0.855.
        val scaleX = if (outerTouchMotion == null) scale * touchMotion.scaleX.value.toFloat()
            else scale * outerTouchMotion.scaleX.value.toFloat() + touchMotion.scaleX.value.toFloat() - 1f
        val scaleY = if (outerTouchMotion == null) scale * touchMotion.scaleY.value.toFloat()
            else scale * outerTouchMotion.scaleY.value.toFloat() + touchMotion.scaleY.value.toFloat() - 1f
        // Inner and outer translations add; a missing outer motion contributes 0.
        val dx = (touchMotion.translationX.value.toFloat() +
            (outerTouchMotion?.translationX?.value?.toFloat() ?: 0f))
        val dy = (touchMotion.translationY.value.toFloat() +
            (outerTouchMotion?.translationY?.value?.toFloat() ?: 0f))
        val offset = frame.translation + Offset(dx, dy)
        val layoutCoordinates = state.value
        // The base color fills the whole area before any check, so the area keeps this color even
        // when the background card is skipped.
        scope.drawRect(color = backgroundColor)
        // The negated comparisons also reject NaN sizes, which a plain `<= 0f` test would let
        // through.
        if (layoutCoordinates == null || !layoutCoordinates.isAttached || !(scope.size.width > 0f) || !(scope.size.height > 0f)) {
            // 坐标未就绪或尺寸为空：不画背景卡
        } else if (!(scaleX > 0f) || !(scaleY > 0f) || !offset.isFinite) {
            // 缩放或位移无效：跳过背景卡
        } else {
            // 描边 RuntimeShader：尺寸或密度变化时才重建，转换后的 Compose 效果按源效果缓存。
            edge?.let { menuEdge ->
                val size = scope.size
                val densityValue = density.density
                val contour = menuEdge.edge
                val shader = contour.shader
                var effect = contour.cachedEffect
                // The shared shader's uniforms are rewritten and a new platform effect is built
                // only when none exists yet or the packed size or the density differs from the
                // last build.
                if (effect == null || size.packedValue != contour.lastSize || densityValue != contour.lastDensity) {
                    setCouiContourUniforms(
                        shader,
                        size,
                        densityValue,
                        contour.radiusPx,
                        contour.cornerWeight,
                        contour.innerGlowAlpha,
                        contour.lineAlpha,
                    )
                    // "content" names the shader input that receives the layer's recorded pixels.
                    effect = RenderEffect.createRuntimeShaderEffect(shader, "content")
                    contour.cachedEffect = effect
                    contour.lastSize = size.packedValue
                    contour.lastDensity = densityValue
                }
                var composeEffect = menuEdge.cachedEffect
                // The check uses identity, so the Compose wrapper is rebuilt only when a new
                // platform effect object was created above.
                if (composeEffect == null || menuEdge.lastEdge !== effect) {
                    composeEffect = effect.asComposeRenderEffect()
                    menuEdge.lastEdge = effect
                    menuEdge.cachedEffect = composeEffect
                }
                // The effect is set on layer, so the contour shader processes whatever is recorded
                // into layer below.
                layer.renderEffect = composeEffect
            }
            // ① 把模糊（无模糊时为底色 + backdrop）录进 layer 并上屏
            val layoutDirection = scope.layoutDirection
            // Fractional sizes are truncated, so a width of 100.7 records a 100-pixel layer.
            val layerSize = IntSize(scope.size.width.toInt(), scope.size.height.toInt())
            val blur = blur
            val backgroundColor = backgroundColor
            val backdrop = backdrop
            layer.record(density, layoutDirection, layerSize) {
                if (blur != null) {
                    blur.draw(this, layoutCoordinates, 1f, Offset.Zero, 0f)
                } else {
                    drawRect(color = backgroundColor)
                    translate(0f, 0f) {
                        backdrop.draw(this, layoutCoordinates)
                    }
                }
            }
            scope.drawLayer(layer)
            // ② 材质 source 层，按 bgA 透明度叠加
            val sourceLayer = sourceLayer
            val source = source
            // The source is re-recorded every frame it is visible and takes bgA as its layer
            // alpha, which fades it with the background.
            if (sourceLayer != null && source != null && bgA > 0f) {
                val sourceLayoutDirection = scope.layoutDirection
                val sourceSize = IntSize(scope.size.width.toInt(), scope.size.height.toInt())
                sourceLayer.record(density, sourceLayoutDirection, sourceSize) {
                    source.draw(this, layoutCoordinates)
                }
                sourceLayer.alpha = bgA
                scope.drawLayer(sourceLayer)
            }
        }
        // The tint is drawn whether or not the card was drawn; BlendMode.Color keeps the luminance
        // below and takes hue and saturation from tintColor.
        if (tintEnabled) scope.drawRect(color = tintColor, blendMode = BlendMode.Color)
        // ③ 高亮描边：layer 四周各留 highlightPadding 像素，沿 Shape 轮廓描边，透明度跟随 bgA。
        val highlightLayer = highlightLayer
        if (highlightLayer != null && bgA > 0f) {
            // The outline is built from the unpadded size; the padding is added only around the
            // layer.
            val outline = shape.createOutline(scope.size, scope.layoutDirection, density)
            val layoutDirection = scope.layoutDirection
            val width = scope.size.width.toInt()
            val bothPaddings = highlightPadding * 2
            // A 200×80 area with padding 4 records a 208×88 layer, and the outline is shifted by 4
            // on each axis so it stays centered.
            val highlightSize = IntSize(width + bothPaddings, scope.size.height.toInt() + bothPaddings)
            val inset = highlightPadding.toFloat()
            val halfWidth = strokeHalfWidth
            highlightLayer.record(density, layoutDirection, highlightSize) {
                translate(inset, inset) {
                    // The stroke is centered on the outline, so halfWidth of it lies outside the
                    // shape; a padding smaller than halfWidth clips that outer half at the layer
                    // edge.
                    drawOutline(outline, Color.Black, style = Stroke(width = halfWidth * 2f))
                }
            }
            highlightLayer.alpha = bgA
            scope.drawLayer(highlightLayer)
        }
        // Content is drawn last, above every material layer.
        scope.drawContent()
    }

}
