/*
 * Builds a floating bottom navigation bar from three nodes in a 56dp Row: a leading circle, a
 * capsule that holds the tab items, and a trailing action circle. Each node reports where it is
 * placed through NavigationBarCoordinates into its own bounds state. snapshotFlow collectors watch
 * those bounds states and drive the two CouiFabExpansion objects that the side nodes pass to
 * FloatingNode. The Row's floatingSurfaces modifier draws one glass surface per node from parallel
 * lists of materials, shapes, shadows and graphics layers, in the order leading, middle, trailing.
 * Each FloatingNode records its content into its layer for that modifier to draw, and the helpers
 * at the end compute a surface's moved and scaled rect and how much two rects overlap.
 */
package com.ralbevio.coui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.tappableElement
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.CouiFloatingRenderer
import com.ralbevio.coui.effect.CouiFloatingSurface
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.effect.SpotlightPreset
import com.ralbevio.coui.effect.floatingSurfaces
import com.ralbevio.coui.effect.maskColor
import com.ralbevio.coui.effect.rememberCouiSpotlight
import com.ralbevio.coui.effect.rememberMaskProgress
import com.ralbevio.coui.icon.CouiIcon
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.motion.CouiTouchMotion
import com.ralbevio.coui.motion.couiPressMotion
import com.ralbevio.coui.motion.couiTouchMotion
import com.ralbevio.coui.motion.rememberCouiPressMotion
import com.ralbevio.coui.motion.rememberCouiTouchMotion
import com.ralbevio.coui.shape.CouiCapsuleShape
import com.ralbevio.coui.switch_.CouiCommitAndLayerBlocks
import com.ralbevio.coui.theme.CouiTheme
import com.ralbevio.coui.theme.LocalCouiDarkTheme
import com.ralbevio.coui.topappbar.CouiTopAppBarButtonDefaults
import com.ralbevio.coui.topappbar.CouiTopAppBarButtonMaterialProvider
import com.ralbevio.coui.topappbar.CouiTopAppBarButtonShadowProvider
import kotlin.math.max
import kotlin.math.min

/**
 * The bottom bar: three floating nodes in a row over shared glass surfaces. The leading node stays
 * folded into the tab capsule's start; the capsule holds [items]; the trailing node is the action,
 * which folds into the capsule's end while [actionEnabled] is false and turns by [actionRotation].
 * A null [renderer] draws with a three-surface renderer of the bar's own.
 */
@Composable
fun NavigationBar(
    modifier: Modifier,
    backdrop: CouiBackdrop,
    renderer: CouiFloatingRenderer?,
    items: List<CouiNavigationItem>,
    selectedIndex: Int,
    actionIcon: ImageVector?,
    actionLabel: String?,
    actionEnabled: Boolean,
    onActionClick: () -> Unit,
    actionContainerColor: Color,
    actionContentColor: Color,
    actionRotation: Float,
    onSelect: (Int) -> Unit,
) {
    // An explicit theme from LocalCouiDarkTheme wins, and the system setting decides only when
    // that local is null.
    val dark = LocalCouiDarkTheme.current ?: isSystemInDarkTheme()
    val scheme = CouiTheme.colorScheme
    // The fallback renderer is remembered with no key, so it stays one instance across
    // recompositions, and it is sized for three surfaces to match the three nodes.
    val floatingRenderer = renderer ?: remember { CouiFloatingRenderer(3) }
    // Only the density scale factor is kept here, and it is one of the keys of the shadow remember
    // below, so a density change rebuilds the shadow.
    val density = LocalDensity.current.density
    val contourGlow = LocalCouiContourGlowEnabled.current
    val layoutDirection = LocalLayoutDirection.current
    // The items read selection and callback through states, so their gesture loop keeps running
    // across new values.
    val selectedIndexState = remember { mutableStateOf(selectedIndex) }.apply { value = selectedIndex }
    // This state is updated on every recomposition, in the same way as the selection state, so the
    // item gestures always call the latest onSelect.
    val onSelectState = remember { mutableStateOf(onSelect) }.apply { value = onSelect }
    // This is a separate int state that starts at the selection and is given to the items. Each
    // time selectedIndex changes, the effect below passes it to resetPreviewSelection.
    val preview = remember { mutableIntStateOf(selectedIndex) }
    LaunchedEffect(selectedIndex) { resetPreviewSelection(selectedIndex, preview) }

    // The Row's onGloballyPositioned fills this state, and each node's NavigationBarCoordinates
    // receives it together with that node's own bounds state and index.
    val barCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Each bounds state holds Rect.Zero until its node reports a placement.
    val leadingBounds = remember { mutableStateOf(Rect.Zero) }
    val middleBounds = remember { mutableStateOf(Rect.Zero) }
    val trailingBounds = remember { mutableStateOf(Rect.Zero) }
    val leadingTouch = rememberCouiTouchMotion(false)
    val leadingPress = rememberCouiPressMotion()
    val middleTouch = rememberCouiTouchMotion(true)
    val middlePress = rememberCouiPressMotion()
    val trailingTouch = rememberCouiTouchMotion(actionEnabled)
    val trailingPress = rememberCouiPressMotion()
    // The leading expansion is created with false and the trailing one with actionEnabled. Both
    // are remembered without keys, so later changes to actionEnabled reach the trailing one only
    // through updateTarget below.
    val leadingExpansion = remember { CouiFabExpansion(false) }
    val trailingExpansion = remember { CouiFabExpansion(actionEnabled) }
    // This effect is keyed on layout direction, so the collector restarts with the new direction.
    // Each emission of the bounds pair recomputes the leading expansion from the current states.
    LaunchedEffect(layoutDirection) {
        snapshotFlow { middleBounds.value to leadingBounds.value }.collect {
            updateLeftExpansion(leadingExpansion, layoutDirection, middleBounds, leadingBounds)
        }
    }
    LaunchedEffect(actionEnabled, layoutDirection) {
        // The pair is split into capsule and action, and the last argument is true for
        // right-to-left layouts. snapshotFlow emits the current pair as soon as collection starts,
        // so a new actionEnabled reaches updateTarget at once rather than at the next move.
        snapshotFlow { middleBounds.value to trailingBounds.value }.collect { (capsule, action) ->
            trailingExpansion.updateTarget(actionEnabled, capsule, action, layoutDirection != LayoutDirection.Ltr)
        }
    }
    // A folding node leaves as soon as it lies wholly over the capsule.
    LaunchedEffect(leadingExpansion) {
        observeNavigationBounds(leadingExpansion, leadingTouch, leadingPress, leadingBounds, middleTouch, middlePress, middleBounds)
    }
    LaunchedEffect(trailingExpansion) {
        observeMenuBounds(trailingExpansion, trailingTouch, trailingPress, trailingBounds, middleTouch, middlePress, middleBounds)
    }

    // The provider result is called with false and is rebuilt only when the theme flips.
    val glass = remember(dark) { CouiTopAppBarButtonMaterialProvider(dark)(false) }
    val materials = remember(glass, actionContainerColor) {
        // The material order matches the node order: the glass as it is for the leading node, a
        // copy with index 1 for the capsule, and a copy tinted with actionContainerColor for the
        // action.
        listOf(glass, glass.copy(index = 1), glass.copy(themeTint = actionContainerColor))
    }
    // All three surfaces share one shadow, which depends on theme, density and contour glow, so
    // each of those keys the remember.
    val shadow = remember(dark, density, contourGlow) { CouiTopAppBarButtonShadowProvider(dark, density, contourGlow)(false) }
    val sideShape = CouiTopAppBarButtonDefaults.circleShape
    // Both side nodes use the same circle shape, and only the capsule uses a different shape.
    val shapes = listOf(sideShape, CouiCapsuleShape, sideShape)
    // There is one graphics layer per node, in node order. FloatingNode records into these layers,
    // and floatingSurfaces receives the same list.
    val layers = listOf(rememberGraphicsLayer(), rememberGraphicsLayer(), rememberGraphicsLayer())
    // This is keyed only on the two expansion objects, which are remembered without keys. It
    // therefore holds the same motion and bounds state objects that the nodes use.
    val surfaces = remember(leadingExpansion, trailingExpansion) {
        NavigationBarSurfaces(
            leadingExpansion, leadingTouch, leadingPress, leadingBounds,
            middleTouch, middlePress, middleBounds,
            trailingExpansion, trailingTouch, trailingPress, trailingBounds,
        )
    }

    // The bottom inset comes only from the tappable-element insets, and 12dp is then padded on
    // start, end and bottom, so maxWidth below is the width inside that padding.
    BoxWithConstraints(
        modifier
            .windowInsetsPadding(WindowInsets.tappableElement.only(WindowInsetsSides.Bottom))
            .padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
    ) {
        // The capsule takes what the two 56dp nodes and their 12dp gaps leave, never below zero.
        val middleWidth = (maxWidth - 136.dp).coerceAtLeast(0.dp)
        // SpaceBetween pushes the side nodes to the edges. For example, with maxWidth 400dp the
        // capsule is 400 - 136 = 264dp, which leaves a 12dp gap on each side between it and the
        // 56dp nodes.
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .onGloballyPositioned { barCoordinates.value = it }
                .floatingSurfaces(backdrop, floatingRenderer, materials, shapes, listOf(shadow, shadow, shadow), layers,
                    false, null, surfaces),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The leading node has no content, is never enabled as a button and carries the
            // leading expansion. Its index 0 matches layers[0] and the first material.
            FloatingNode(56.dp, leadingTouch, leadingPress, dark, sideShape, layers[0], false, Color.Transparent,
                false, leadingExpansion, NavigationBarCoordinates(barCoordinates, leadingBounds, 0)) {}
            FloatingNode(middleWidth, middleTouch, middlePress, dark, CouiCapsuleShape, layers[1], false,
                Color.Transparent, false, null, NavigationBarCoordinates(barCoordinates, middleBounds, 1)) {
                // NavigationBarItems returns a composable that is invoked at once. It receives the
                // selection and callback as states rather than values, along with the accent and
                // onSurface colours.
                NavigationBarItems(items, onSelectState, selectedIndexState, preview, scheme.accent, scheme.onSurface, dark)()
            }
            // Only this node is flagged as trailing, which gives it the small spotlight preset. It
            // is also the only node whose enabled flag can be true, following actionEnabled.
            FloatingNode(56.dp, trailingTouch, trailingPress, dark, sideShape, layers[2], true, Color.Transparent,
                actionEnabled, trailingExpansion, NavigationBarCoordinates(barCoordinates, trailingBounds, 2)) {
                // With no icon, the node shows only its glass, and it can still be pressed while
                // enabled.
                if (actionIcon != null) {
                    ActionIcon(actionIcon, actionEnabled, actionLabel, onActionClick, dark, actionRotation, actionContentColor)
                }
            }
        }
    }
}

/** The trailing node's icon: clickable with a hover mask while enabled, turned by [rotation] degrees. */
@Composable
private fun ActionIcon(
    icon: ImageVector,
    enabled: Boolean,
    label: String?,
    onClick: () -> Unit,
    dark: Boolean,
    rotation: Float,
    tint: Color,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Hover state and mask progress are collected only in the enabled branch, so toggling enabled
    // adds or drops those remembered values. When disabled, the icon gets no click, hover or
    // label.
    val clickModifier = if (enabled) {
        val hovered by interactionSource.collectIsHoveredAsState()
        val progress = rememberMaskProgress(hovered)
        // The mask is drawn behind the icon, with its colour chosen by theme and faded by
        // progress. clickable shares the interaction source that feeds hovered and passes a null
        // indication, so the mask is the only hover feedback.
        Modifier
            .hoverable(interactionSource, true)
            .drawBehind { drawRect(maskColor(if (dark) 654311423 else 335544320, progress.value)) }
            .clickable(interactionSource, null, role = Role.Button, onClick = onClick)
    } else {
        Modifier
    }
    // Click and mask cover the whole node before the rotation layer, so only the glyph, inset by
    // 16dp, turns, while the hit area and the mask stay still.
    CouiIcon(
        Modifier.fillMaxSize().then(clickModifier).graphicsLayer { rotationZ = rotation }.padding(16.dp),
        icon,
        if (enabled) label else null,
        tint,
    )
}

/**
 * One floating node of the bar, [width] wide and as tall as the bar. Touch motion moves and scales
 * it while its [expansion] allows, which adds its own translation and scale; press motion and the
 * spotlight (small for the [trailing] action, medium otherwise) make it a button while [enabled].
 * The content is recorded into [layer], which the bar's floatingSurfaces draws over the node's glass.
 */
@Composable
internal fun FloatingNode(
    width: Dp,
    touchMotion: CouiTouchMotion,
    pressMotion: CouiPressMotion,
    dark: Boolean,
    shape: Shape,
    layer: GraphicsLayer,
    trailing: Boolean,
    color: Color,
    enabled: Boolean,
    expansion: CouiFabExpansion?,
    onPlaced: (LayoutCoordinates) -> Unit,
    content: @Composable () -> Unit,
) {
    // A null expansion, as the capsule has, leaves touch motion on; otherwise the expansion's flag
    // decides.
    val motionEnabled = expansion?.touchMotionEnabled != false
    @Suppress("UNCHECKED_CAST")
    val transform = remember(touchMotion, expansion, pressMotion, motionEnabled) {
        // The block holds the touch motion, expansion, press motion and flag in its fields and is
        // cast to a GraphicsLayerScope block. It is rebuilt whenever any of those four values
        // changes.
        CouiCommitAndLayerBlocks(2).also {
            it.f0 = touchMotion
            it.f1 = expansion
            it.f2 = pressMotion
            it.f3 = motionEnabled
        } as GraphicsLayerScope.() -> Unit
    }
    val preset = if (trailing) SpotlightPreset.OpaqueSmall2 else SpotlightPreset.OpaqueMedium2
    // The returned draw block may be null, and it is invoked only when present.
    val (spotlightModifier, drawSpotlight) = rememberCouiSpotlight(enabled, preset, dark)
    // Placement is reported before the graphics layer, so onPlaced receives the laid-out bounds
    // without the touch and press transform, which surface() then applies on its own.
    Box(
        Modifier
            .width(width)
            .fillMaxHeight()
            .onGloballyPositioned(onPlaced)
            .graphicsLayer(transform)
            .couiTouchMotion(touchMotion, motionEnabled)
            .couiPressMotion(pressMotion, enabled)
            .then(spotlightModifier)
            .drawWithContent {
                // Content and spotlight are recorded into the layer instead of being drawn here.
                // What appears on screen comes from floatingSurfaces drawing that layer.
                layer.record {
                    this@drawWithContent.drawContent()
                    drawSpotlight?.invoke(this)
                }
            }
            .background(color, shape)
            .clip(shape),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * The glass surface of a node laid out at [bounds]: moved by its touch motion, and scaled by touch
 * and press together while [enabled], as the node's layer is.
 */
internal fun surface(
    bounds: Rect,
    touch: CouiTouchMotion,
    press: CouiPressMotion,
    cornerWeight: Float,
    enabled: Boolean,
): CouiFloatingSurface {
    // Touch and press scales add around 1. For example, press 0.95 and touch 1.1 give 0.95 + 1.1 -
    // 1 = 1.05. A disabled surface keeps scale 1 but still takes the touch translation.
    val scaleX = if (enabled) press.scale.floatValue + touch.scaleX.floatValue - 1f else 1f
    val scaleY = if (enabled) press.scale.floatValue + touch.scaleY.floatValue - 1f else 1f
    return CouiFloatingSurface(
        bounds.translate(touch.translationX.floatValue, touch.translationY.floatValue),
        scaleX,
        scaleY,
        cornerWeight,
        1f,
        true,
    )
}

/** The rect a surface covers once scaled about its centre. */
internal fun couiDrawingBounds(surface: CouiFloatingSurface): Rect {
    // Scale is applied about the centre. For example, a 56-wide rect at scaleX 1.1 spans 61.6,
    // which reaches 2.8 past each side.
    val center = surface.bounds.center
    val halfWidth = surface.bounds.width * surface.scaleX / 2f
    val halfHeight = surface.bounds.height * surface.scaleY / 2f
    return Rect(center.x - halfWidth, center.y - halfHeight, center.x + halfWidth, center.y + halfHeight)
}

/** The share of [menuBounds] that lies over [leftBounds]: 0 apart, 1 wholly inside; 0 for an empty rect. */
internal fun couiFabOverlapRatio(menuBounds: Rect, leftBounds: Rect): Float {
    // The ratio is taken against menuBounds only, so it is not symmetric: a small rect inside a
    // large one gives 1 one way round and less than 1 the other way round.
    val area = menuBounds.width * menuBounds.height
    // Written as a negated greater-than so that a NaN area also returns 0, as zero and negative
    // areas do.
    if (!(area > 0f)) return 0f
    val overlapWidth = min(menuBounds.right, leftBounds.right) - max(menuBounds.left, leftBounds.left)
    val overlapHeight = min(menuBounds.bottom, leftBounds.bottom) - max(menuBounds.top, leftBounds.top)
    // Edges that only touch give zero overlap and count as apart. For example, menu 0..56 by 0..56
    // and left 28..200 by 0..56 overlap 28 by 56, which is 1568 of 3136, giving 0.5.
    if (overlapWidth <= 0f || overlapHeight <= 0f) return 0f
    return overlapWidth * overlapHeight / area
}
