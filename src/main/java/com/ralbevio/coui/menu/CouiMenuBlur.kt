/*
 * Draws a blurred, dimmed copy of a backdrop behind menu content, and builds the two-level menu
 * popup that lays a second panel over its parent row. CouiMenuBlur.draw records the backdrop into
 * a downsampled layer and passes it through a chain of shader layers. It then stretches the last
 * layer back over the draw area, and it keeps the sizes, density and layout direction it last used
 * so shader setup and layers can be reused between frames. CouiMenuWithSubMenu holds one
 * SubMenuState, two panels and their scroll states, and hands them to the popup, the pointer
 * handler and the child overlay. subMenuLayout turns the main panel's placement and the measured
 * child size into the second level's position and origins, which are written back to the state
 * after composition.
 */
package com.ralbevio.coui.menu

import android.graphics.RenderEffect
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import com.ralbevio.coui.motion.rememberCouiTouchMotion
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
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
 * Holds the backdrop, fill colour, blur radius, shaders and layers used by draw; blurShaders[i] is
 * set as the render effect of layers[i + 1], and the downsample shader goes on layers[0].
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
     * Size, density and layout direction that layers 1 to 9 were last recorded with; draw records
     * that chain again only when one of these differs from the current frame.
     */
    var recordedBlurSize = IntSize.Zero
    var recordedDensity: Density? = null
    var recordedLayoutDirection: LayoutDirection = LayoutDirection.Ltr
    /**
     * Downsampled size that the shader uniforms and render effects were last set for. Starting at
     * zero makes the first draw set them, since downsize is never smaller than 8 by 8.
     */
    var firstSize = IntSize.Zero

    /**
     * Lays a black wash with the given alpha over what is already drawn; an alpha of zero or below
     * draws nothing.
     */
    private fun drawInputDim(
        dimColor: Float,
        drawScope: DrawScope,
    ) {
        // Dim
        if (dimColor > 0f) {
            drawScope.drawRect(color = Color.Black, alpha = dimColor)
        }
    }

    /**
     * The canvas is scaled and then translated, so a backdrop point p lands at (p - inputOffset) /
     * inputScale in the current drawing space.
     */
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
                transform.scale(1 / inputScale, 1 / inputScale, Offset.Zero)
                transform.translate(-inputOffset.x, -inputOffset.y)
                couiMenuBlur.backdrop.draw(drawScope, contentCoordinates)
            } finally {
                canvas.restore()
                // The size is put back together with the canvas, so whatever backdrop.draw leaves
                // in drawContext does not reach the drawing that follows.
                size = previousSize
            }
        }
    }

    /**
     * Renders the blurred backdrop over drawScope's whole area: it sizes the work from the
     * content's on-screen edges, records the source into layer 0, runs it through layers 1 to 9 at
     * a quarter of that size, and scales layer 9 back up.
     */
    internal fun draw(
        drawScope: DrawScope,
        contentCoordinates: LayoutCoordinates,
        inputScale: Float,
        inputOffset: Offset,
        dimColor: Float
    ) {
        val radius = radius
        val effectLayers = layers
        val size = drawScope.size
        // Nothing is drawn while the content is detached or has no area.
        if (!contentCoordinates.isAttached || size.width <= 0f || size.height <= 0f) {
            return
        }

        // The lengths of the two transformed edges give the on-screen size even when the content
        // is scaled or rotated on its way to the screen; inputScale then scales those lengths for
        // the source.
        val topLeftScreen = contentCoordinates.localToScreen(Offset.Zero)
        val rightTopScreen = contentCoordinates.localToScreen(Offset(size.width, 0f))
        val leftBottomScreen = contentCoordinates.localToScreen(Offset(0f, size.height))

        val screenHorizontalDistance = (rightTopScreen - topLeftScreen).getDistance() * inputScale
        val screenVerticalDistance = (leftBottomScreen - topLeftScreen).getDistance() * inputScale

        // checking if the sourceScreen size is safe to be scaling
        if (!screenHorizontalDistance.isFinite() || !screenVerticalDistance.isFinite() ||
            screenHorizontalDistance <= 0 || screenVerticalDistance <= 0
        ) {
            // With no usable on-screen size, the plain background and the dim are drawn and the
            // blur is skipped.
            drawScope.drawRect(background)
            drawInputDim(dimColor, drawScope)
            return
        }

        // downscale to lpx
        val inLpxX = ceil((screenHorizontalDistance / 16f)).toInt().coerceAtLeast(1)
        val inLpyY = ceil((screenVerticalDistance / 16f)).toInt().coerceAtLeast(1)

        // Each edge is counted in 16-pixel units, rounded up and at least one. Example: 400 by 300
        // gives 25 by 19 units, so downsize is 200 by 152 and antiSize is 50 by 38.
        val downsize = IntSize(inLpxX * 8, inLpyY * 8)
        val antiSize = IntSize(inLpxX * 2, inLpyY * 2)

        // Shader setup runs again only when downsize changes; on other frames the uniforms and
        // render effects already on the layers are kept.
        if (firstSize != downsize) {
            firstSize = downsize
            downsampleShader.setFloatUniform("inputSize", downsize.width.toFloat(), downsize.height.toFloat())
            effectLayers[0].renderEffect = RenderEffect.createRuntimeShaderEffect(
                downsampleShader, "child"
            ).asComposeRenderEffect()

            blurShaders.forEachIndexed { index, blurShader ->
                blurShader.setFloatUniform("inputSize", antiSize.width.toFloat(), antiSize.height.toFloat())
                // Offsets grow with the pass number. Radius 100 gives r = 1, so index 0 gets 0.125
                // and index 8 gets 1.125; radius 10 gives zero for every pass.
                val r = ((radius - 10f) / 90f)
                val f = (index + 1).toFloat()
                val result = r * f / 8
                blurShader.setFloatUniform("in_blurOffset", result)

                effectLayers[index + 1].renderEffect = RenderEffect.createRuntimeShaderEffect(
                    blurShader, "child"
                ).asComposeRenderEffect()
            }
        }

        // Layer 0 is recorded again on every call at downsize, so it holds the current backdrop:
        // background fill first, then the source scaled down from the draw area, then the dim.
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
                        this@CouiMenuBlur,
                        contentCoordinates,
                        this@record
                    )
                } finally {
                    canvas.restore()
                    this.size = previousSize
                }
            }
            // The dim is drawn after the restore, in the layer's own coordinates, so it covers the
            // whole downsampled layer.
            drawInputDim(dimColor, this)
        }

        // Layers 1 to 9 only replay the layer before them, so they are left as recorded while
        // layer 0 changes each frame. They are redone only when antiSize, density, font scale or
        // layout direction change.
        if (recordedBlurSize != antiSize ||
            recordedDensity == null ||
            recordedDensity.let { it!!.density != drawScope.density || it.fontScale != drawScope.fontScale } ||
            recordedLayoutDirection != drawScope.layoutDirection
        ) {
            val density = drawScope.density
            val fontScale = drawScope.fontScale
            // The layers are recorded with this Density object, and the same object is kept for
            // the comparison on the next frame.
            val newDensity = Density(density, fontScale)
            // Start recording at index = 1 because index = 0 handled by the downSampledEffect
            // and is already recorded above
            for (i in 1 until 10) {
                val previousLayer = effectLayers[i - 1]
                val currentLayer = effectLayers[i]
                // Each layer draws its predecessor at antiSize, and its own render effect adds one
                // blur pass on top.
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
                // The draw size over antiSize stretches the final layer back out; for example, 400
                // / 50 = 8 across, so the 50-pixel layer 9 covers the full width.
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

/**
 * A menu whose items may have children. The main panel is shown as by [CouiMenuContent]; a tap or
 * a dwell on an item with children opens its second level over it, in the same popup. The second
 * level opens out of its parent row and keeps that row on top as the way back.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun CouiMenuWithSubMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    items: ArrayList<CouiMenuItem>,
    onItemClick: (CouiMenuItem) -> Unit,
    modifier: Modifier,
    properties: PopupProperties,
    anchor: CouiMenuAnchor?,
    headerTitle: String?,
    headerTextAlign: TextAlign,
    darkTheme: Boolean,
) {
    val style = LocalCouiMenuStyle.current
    val density = LocalDensity.current
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val state = remember { SubMenuState() }
    val mainScroll = rememberScrollState()
    val childScroll = rememberScrollState()
    // Each panel object is tied to its own scroll state and is rebuilt only if that state object
    // changes.
    val main = remember(mainScroll) { CouiMenuPanel(mainScroll) }
    val child = remember(childScroll) { CouiMenuPanel(childScroll) }
    val motion = rememberCouiMenuMotion(expanded)
    val touchMotion = rememberCouiTouchMotion(expanded)
    // The child's touch motion follows state.open, while the main one follows expanded.
    val childTouchMotion = rememberCouiTouchMotion(state.open)
    // The second level always opens in place of its parent row.
    val compact = remember { mutableStateOf(true) }
    val activate = remember { mutableStateOf<Any?>(null) }
    // This is reassigned on every composition, so the pointer handler, which reads it through this
    // state, always uses a CouiMenuActivate built from the current compact flag, state and
    // onItemClick.
    activate.value = CouiMenuActivate(child, compact.value, state, main, onItemClick)
    val flingBehavior = ScrollableDefaults.flingBehavior()
    // The fling behavior is kept the same way: pointerInput is not keyed on it, so the running
    // handler sees the new value without restarting.
    val currentFlingBehavior = remember { mutableStateOf(flingBehavior) }.apply { value = flingBehavior }
    // A plain holder for the scroll Job, shared by every gesture; writing to it causes no
    // recomposition.
    val scrollJob = remember { Ref.ObjectRef<Job?>() }
    val accessibility = remember(context) { context.getSystemService(AccessibilityManager::class.java) }
    val rootSize = remember { mutableStateOf(IntSize.Zero) }
    // rootSize and menuProvider are filled by the popup callbacks below and read by subMenuLayout;
    // because they are state, each update recomposes and places the second level again.
    val menuProvider = remember { mutableStateOf<CouiMenuMotionPositionProvider?>(null) }
    // Every open starts with the second level closed.
    LaunchedEffect(expanded) {
        CouiMenuSubMenuCollapseAction(main, child, expanded, state, childScroll).run()
    }
    // Keyed on both values, so it runs again when the menu opens or closes and when the second
    // level opens or closes.
    LaunchedEffect(expanded, state.open) {
        CouiMenuSubMenuExpandAction(expanded, childScroll, state, main, childTouchMotion).run()
    }

    val parentIndex = state.parentIndex
    val parent = parentIndex?.let { items.getOrNull(it) }
    // The parent row comes first, then its children, so a parent with three children gives four
    // rows. A missing index, or one with no item, gives an empty list.
    val childItems = if (parent == null) emptyList() else listOf(parent) + parent.children
    val layout = subMenuLayout(state, main, menuProvider.value, rootSize.value, density)
    // The layout is computed during composition but written to state only once that composition is
    // applied.
    SideEffect { state.layout = layout }
    // The shape is rebuilt on every composition with the current progress; until a layout exists,
    // it uses a default SubMenuLayout.
    val childShape = SubMenuClipShape().apply {
        base = style.shape
        this.layout = layout ?: SubMenuLayout()
        progress = state.progress.value
    }

    val menuBackdrop = LocalCouiMenuBackdrop.current
    // The main material is built only when there is a backdrop and the menu is open or still
    // visible during its motion; otherwise a default CouiMenuMaterial is used.
    val mainMaterial = if (menuBackdrop != null && (expanded || motion.visible)) {
        couiMenuMaterial(menuBackdrop, style.shape, expanded, motion, touchMotion, darkTheme)
    } else {
        CouiMenuMaterial()
    }
    // The child material needs both a backdrop and a resolved parent row.
    val childMaterial = if (menuBackdrop != null && parent != null) {
        couiMenuMaterial(menuBackdrop, childShape, expanded, motion, childTouchMotion, darkTheme, touchMotion)
    } else {
        CouiMenuMaterial()
    }
    // When a backdrop is present, the container is left transparent and the materials provide the
    // surface.
    val containerColor = if (menuBackdrop != null) Color.Transparent else style.colors.container
    // Progress is passed as a lambda, so the shadow reads state.progress when it runs instead of
    // the value at composition time.
    val childShadow = rememberCouiMenuShadow(childShape, motion, childTouchMotion, { state.progress.value }, touchMotion)

    CouiMenuPopup(
        visible = expanded,
        motion = motion,
        touchMotion = touchMotion,
        anchor = anchor,
        // Back closes an open second level first.
        onDismissRequest = SubMenuDismissRequest().also {
            it.state = state
            it.panel = main
            it.childPanel = child
            it.expanded = expanded
            it.onDismissRequest = onDismissRequest
        } as () -> Unit,
        shape = style.shape,
        containerColor = containerColor,
        modifier = modifier
            .graphicsLayer(SubMenuMainPanelLayer(0).also { it.state = state } as GraphicsLayerScope.() -> Unit)
            .then(mainMaterial.drawing)
            .then(mainMaterial.input)
            .onGloballyPositioned { main.surfaceCoordinates = it }
            .widthIn(min = 128.dp, max = 280.dp),
        properties = properties,
        // The whole popup takes the touches: presses, drags and dwells on both panels.
        popupModifier = Modifier
            .onGloballyPositioned(MenuModifierBlocks(4).also { it.first = state; it.second = rootSize } as (LayoutCoordinates) -> Unit)
            .pointerInput(state, main, child) {
                // Gestures are handled one at a time. The block restarts only when state, main or
                // child change, which is why activate and the fling behavior are passed as state
                // holders.
                awaitEachGesture {
                    handleSubMenuPointerInput(
                        accessibility, state, child, main, scrollJob, haptic, scope, compact,
                        activate as MutableState<(CouiMenuPanel, Int) -> Unit>, currentFlingBehavior,
                    )
                }
            },
        scrollState = mainScroll,
        scrollBar = main.scrollBar,
        onOutsideRequest = SubMenuOutsideRequest().also {
            it.subPanel = child
            it.panel = main
            it.onDismiss = onDismissRequest
            it.state = state
            // Tells the outside handler whether a second level is currently set, based on
            // parentIndex.
            it.hasSubPanel = parentIndex != null
            it.dismissible = properties.dismissOnClickOutside
        },
        onPositioned = { menuProvider.value = it },
        overlay = { provider ->
            val childPanel = SubMenuChildPanel().also {
                // The overlay shows the child panel only while a parent row is resolved.
                it.showing = parent != null
                it.shadow = childShadow
                it.surfaceAlpha = SubMenuSurfaceAlpha().also { alpha ->
                    alpha.state = state
                    alpha.expanded = expanded
                    alpha.motion = motion
                    // The compact flag feeds both this alpha rule and the selectable setting
                    // below.
                    alpha.disableTouchThroughAfterEntry = compact.value
                    alpha.backdrop = menuBackdrop
                } as () -> Unit
                it.childTouchMotion = childTouchMotion
                it.state = state
                it.subPanel = child
                it.scrollState = childScroll
                it.childItems = childItems
                it.popupProperties = properties
                it.layout = layout
                it.touchMotion = touchMotion
                it.selectable = compact.value
                it.color = containerColor
                it.shape = childShape
                it.material = childMaterial
                it.density = density
                it.nested = expanded
                it.panel = main
                // The same activate holder is used by the main list and the pointer handler.
                it.focusState = activate
                it.motion = motion
                // These are the same states the popup callbacks fill, passed on so the child panel
                // can update them as well.
                it.menuSizeState = menuProvider
                it.childSizeState = rootSize
            }
            with(childPanel) { invoke(provider) }
        },
    ) { scrollState ->
        val mainList = SubMenuMainList().also {
            it.panel = main
            it.state = state
            it.wasVisible = expanded
            it.focusState = activate
            it.label = headerTitle.orEmpty()
            it.list = items
            it.headerTextAlign = headerTextAlign
        }
        with(mainList) { invoke(scrollState) }
    }
}

/**
 * Where the second level goes: at the main panel's x, its top on the parent row and kept inside
 * the window, growing out of that row (one row high, no inset) to its full height. Null until the
 * main panel is placed and the second level measured.
 */
private fun subMenuLayout(
    state: SubMenuState,
    main: CouiMenuPanel,
    provider: CouiMenuMotionPositionProvider?,
    rootSize: IntSize,
    density: Density,
): SubMenuLayout? {
    // The layout stays null until a parent is chosen, the popup reports its menu size and the
    // child has been measured.
    val parentIndex = state.parentIndex ?: return null
    val menuSize = provider?.menuSize ?: return null
    val childSize = state.childSize
    if (childSize == IntSize.Zero) return null
    // Detached coordinates are dropped, so a stale placement falls back to the menu top below.
    val root = state.rootCoordinates?.takeIf { it.isAttached }
    val content = main.contentCoordinates?.takeIf { it.isAttached }
    val rowTop = if (root != null && content != null) {
        // The parent row's top is the header height plus that row's offset in the list, mapped
        // from the panel content into root coordinates; a missing offset counts as 0.
        root.localPositionOf(content, Offset(0f, (main.headerHeight + main.itemTops.getOrElse(parentIndex) { 0 }).toFloat())).y
    } else {
        provider.menuPosition.y.toFloat()
    }
    // At a density of 2.75, this margin is 132 px.
    val margin = with(density) { 48.dp.roundToPx() }
    // Example: root height 2000, margin 132 and child height 800 give an upper bound of 1068, so a
    // row at 1500 is placed at 1068. If the child leaves no room, both bounds equal the margin.
    val top = rowTop.roundToInt().coerceIn(margin, maxOf(margin, rootSize.height - margin - childSize.height))
    // This is the row's fraction down the main menu. With the row at 1500, the menu top at 1200
    // and a height of 600, it gives 0.5; the height is kept at 1 or more to avoid dividing by
    // zero.
    val pivotY = ((rowTop - provider.menuPosition.y) / menuSize.height.coerceAtLeast(1)).coerceIn(0f, 1f)
    return SubMenuLayout().apply {
        // x goes in the high 32 bits and top in the low 32; the mask stops the sign extension of
        // top from overwriting x.
        childPosition = (provider.menuPosition.x.toLong() shl 32) or (top.toLong() and 0xFFFFFFFFL)
        mainScale = 0.94f
        // The raw float bits of 0.5 and pivotY are packed as a pair, x high and y low.
        mainOrigin = (0.5f.toRawBits().toLong() shl 32) or (pivotY.toRawBits().toLong() and 0xFFFFFFFFL)
        childOrigin = (0.5f.toRawBits().toLong() shl 32) or (0f.toRawBits().toLong() and 0xFFFFFFFFL)
        mainTranslationY = 0f
        // This is the row's distance below the clamped top, for example 1500 - 1068 = 432.
        childStartY = rowTop - top
        // The clip starts at the height of one row.
        clipHeight = main.itemHeight.toFloat()
        padding = 0f
        pivotDelta = 0L
    }
}
