package com.ralbevio.coui.menu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isFinite
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.effect.CouiShadowOutline
import com.ralbevio.coui.effect.CouiShadowRenderer
import com.ralbevio.coui.motion.CouiTouchMotion
import com.ralbevio.coui.shape.CouiShape

/** Menu shadow split into a drawing modifier and a surface modifier. */
data class CouiMenuShadow(
    val drawing: Modifier,
    val surface: Modifier,
)

/**
 * The shadow under a menu panel. [CouiMenuShadow.drawing] goes on the untransformed box that holds
 * the panel and draws the shadow, then the content over it; [CouiMenuShadow.surface] goes on the
 * moving panel, whose position it reports. With [parentTouch], the touch motion of the menu that
 * holds this panel moves the shadow too.
 */
@Composable
internal fun rememberCouiMenuShadow(
    shape: Shape,
    motion: CouiMenuMotion,
    touchMotion: CouiTouchMotion,
    shadowProgress: (() -> Float)?,
    parentTouch: CouiTouchMotion? = null,
): CouiMenuShadow {
    val density = LocalDensity.current
    val host = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val content = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Built on the first hardware draw: its meshes exist only there.
    val renderer = remember { lazy { CouiShadowRenderer(1) } }
    return remember(shape, motion, touchMotion, shadowProgress, parentTouch, density) {
        val elevation = with(density) { 24.dp.toPx() }
        val lightZ = with(density) { 600.dp.toPx() }
        val lightRadius = with(density) { 800.dp.toPx() }
        val cornerRadius = with(density) { ((shape as? CouiShape)?.radius ?: 0f).dp.toPx() }
        CouiMenuShadow(
            drawing = Modifier.onGloballyPositioned { host.value = it }.drawWithContent {
                val frame = motion.frame
                // With a parent, the touch scale adds its deviation from 1 to the parent's.
                val scaleX = if (parentTouch == null) touchMotion.scaleX.value * frame.scale
                    else touchMotion.scaleX.value + parentTouch.scaleX.value * frame.scale - 1f
                val scaleY = if (parentTouch == null) touchMotion.scaleY.value * frame.scale
                    else touchMotion.scaleY.value + parentTouch.scaleY.value * frame.scale - 1f
                val translation = frame.translation + Offset(
                    touchMotion.translationX.value + (parentTouch?.translationX?.value ?: 0f),
                    touchMotion.translationY.value + (parentTouch?.translationY?.value ?: 0f),
                )
                val shadowAlpha = (shadowProgress?.invoke() ?: 1f).coerceIn(0f, 1f) * frame.alpha.coerceIn(0f, 1f)
                val hostCoordinates = host.value
                val contentCoordinates = content.value
                val canvas = drawContext.canvas.nativeCanvas
                // Only attached coordinates, positive scales, a finite translation and a non-empty
                // size cast a shadow, on a hardware canvas; the content is drawn either way.
                if (canvas.isHardwareAccelerated && hostCoordinates != null && hostCoordinates.isAttached &&
                    contentCoordinates != null && contentCoordinates.isAttached &&
                    scaleX > 0f && scaleY > 0f && translation.isFinite && size.width > 0f && size.height > 0f
                ) {
                    // The panel's size in host space over its own size gives the scale it is drawn at.
                    val hostOrigin = hostCoordinates.localPositionOf(contentCoordinates, Offset.Zero)
                    val hostRight = hostCoordinates.localPositionOf(contentCoordinates, Offset(size.width, 0f)).x
                    val hostBottom = hostCoordinates.localPositionOf(contentCoordinates, Offset(0f, size.height)).y
                    val windowPosition = contentCoordinates.localToWindow(Offset.Zero)
                    canvas.save()
                    canvas.translate(hostOrigin.x, hostOrigin.y)
                    renderer.value.draw(
                        canvas, 0, size.width, size.height,
                        (hostRight - hostOrigin.x) / size.width, (hostBottom - hostOrigin.y) / size.height,
                        windowPosition.x, windowPosition.y, shadowAlpha, 0x40000000,
                        elevation, 0f, lightZ, lightRadius, CouiShadowOutline.RoundRect, cornerRadius, false,
                    )
                    canvas.restore()
                }
                drawContent()
            },
            surface = Modifier.onGloballyPositioned { content.value = it },
        )
    }
}
