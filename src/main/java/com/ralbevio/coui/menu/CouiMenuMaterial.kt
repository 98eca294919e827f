/*
 * Builds the blurred backdrop material behind a menu panel as two modifiers plus a recorded
 * source. couiMenuMaterial collects the style, the density, two graphics layers, a Kawase blur
 * and, when contour glow is on, a CouiMenuEdge. It pushes all of them into one remembered
 * CouiMenuMaterialDrawer, which the drawing modifier calls on every draw. The input modifier
 * reports the panel's layout coordinates into a state that the drawer and the source share, and
 * that state is null until the panel is positioned.
 */
package com.ralbevio.coui.menu

import android.graphics.RenderEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.CouiContour
import com.ralbevio.coui.effect.CouiContourStyle
import com.ralbevio.coui.effect.CouiEdge
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.motion.CouiTouchMotion
import com.ralbevio.coui.shape.CouiShape

/**
 * With the default Modifier values, the material draws nothing and reports nothing, and source
 * stays null unless a recorded layer is supplied.
 */
data class CouiMenuMaterial(
    val drawing: Modifier = Modifier,
    val input: Modifier = Modifier,
    val source: CouiMenuMaterialSource? = null
)

/**
 * A recorded layer that the material draws clipped to [shape] where the source sits. Its
 * coordinates come from the material's input modifier.
 */
class CouiMenuMaterialSource(val layer: GraphicsLayer, val shape: Shape) {
    val path = Path()
    val matrix = Matrix()
    /**
     * This is snapshot state, so readers in draw or composition see each new position, and it is
     * null until assigned.
     */
    var coordinates by mutableStateOf<LayoutCoordinates?>(null)

    /**
     * Hands the drawing to MenuModifierBlocks with selector 2, passing this source and the
     * container's coordinates.
     */
    fun draw(scope: DrawScope, container: LayoutCoordinates) {
        MenuModifierBlocks(2).also { it.first = this; it.second = container }.invoke(scope)
    }
}

/** The menu contour and the effects last built from it. */
class CouiMenuEdge(val edge: CouiEdge) {
    var lastEdge: RenderEffect? = null
    var cachedEffect: androidx.compose.ui.graphics.RenderEffect? = null
}

/**
 * The blurred backdrop material of a menu panel: [CouiMenuMaterial.drawing] draws it under the
 * panel content and [CouiMenuMaterial.input] reports where the panel is.
 */
@Composable
internal fun couiMenuMaterial(
    backdrop: CouiBackdrop,
    shape: Shape,
    expanded: Boolean,
    motion: CouiMenuMotion,
    touchMotion: CouiTouchMotion,
    darkTheme: Boolean,
    outerTouchMotion: CouiTouchMotion? = null,
): CouiMenuMaterial {
    val style = LocalCouiMenuStyle.current
    val density = LocalDensity.current
    val layer = rememberGraphicsLayer()
    val sourceLayer = rememberGraphicsLayer()
    val blur = rememberCouiKawaseBlur(backdrop, style.colors.surface, 100)
    val state = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // A new source, starting with null coordinates, is made whenever the layer or the shape
    // changes.
    val source = remember(sourceLayer, shape) { CouiMenuMaterialSource(sourceLayer, shape) }
    val glow = LocalCouiContourGlowEnabled.current
    // The edge is rebuilt when glow, theme, shape or density changes, and it is null whenever glow
    // is off.
    val edge = remember(glow, darkTheme, shape, density) {
        if (glow) CouiMenuEdge(CouiEdge().apply {
            shader = CouiContour(CouiContourStyle.Menu).shader
            // Shapes other than CouiShape get radius 0 and corner weight 3. For example, a radius
            // of 16 at density 2 gives 32 px.
            radiusPx = with(density) { ((shape as? CouiShape)?.radius ?: 0f).dp.toPx() }
            cornerWeight = (shape as? CouiShape)?.cornerWeight ?: 3f
            lineAlpha = if (darkTheme) 0.3f else 0.6f
            innerGlowAlpha = if (darkTheme) 0.03f else 0.4f
        }) else null
    }
    // One drawer survives recompositions, and all its fields are reassigned each time, so the
    // drawing lambda reads the arguments of the latest composition.
    val drawer = remember { CouiMenuMaterialDrawer() }.apply {
        this.layer = layer
        this.backdrop = backdrop
        this.blur = blur
        this.sourceLayer = sourceLayer
        this.source = source
        // Tint is off while the menu is collapsed or when the theme tint is fully transparent.
        tintEnabled = expanded && style.themeTint.alpha > 0f
        tintColor = style.themeTint
        this.edge = edge
        this.motion = motion
        this.outerTouchMotion = outerTouchMotion
        this.state = state
        this.shape = shape
        backgroundColor = style.colors.surface
        this.density = density
        this.touchMotion = touchMotion
    }
    // The input callback is MenuModifierBlocks with selector 1, holding the source and the shared
    // position state, cast to a coordinates callback.
    @Suppress("UNCHECKED_CAST")
    return CouiMenuMaterial(
        drawing = Modifier.drawWithContent { drawer(this) },
        input = Modifier.onGloballyPositioned(MenuModifierBlocks(1).also { it.first = source; it.second = state } as (LayoutCoordinates) -> Unit),
        source = source,
    )
}
