/*
 * Draws a submenu's child panel as an offset surface inside the caller's box, and draws nothing
 * while showing is false. The panel's position comes from a remembered offset block built from
 * layout and the position provider. A surface modifier chain then adds the layer transform,
 * position reporting, shadow, background, clip and material. The scrollable column below it is
 * sized from the parent menu's width and the child container's height. The column lists childItems
 * through CouiMenuList, and a click goes through a block that holds subPanel and focusState.
 */
package com.ralbevio.coui.menu

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import com.ralbevio.coui.motion.CouiTouchMotion
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.unit.IntOffset

@Suppress("UNCHECKED_CAST")
public class SubMenuChildPanel {
    public var showing: Boolean = false

    /**
     * Every lateinit property here is read inside invoke once showing is true, so each one must be
     * assigned before the first composition that shows the panel, or reading it throws.
     */
    public lateinit var shadow: CouiMenuShadow

    public lateinit var surfaceAlpha: Function0<Unit>

    public lateinit var childTouchMotion: CouiTouchMotion

    public lateinit var state: SubMenuState

    public lateinit var subPanel: CouiMenuPanel

    public lateinit var scrollState: ScrollState

    public lateinit var childItems: List<CouiMenuItem>

    public lateinit var popupProperties: PopupProperties

    /**
     * Nullable, and captured by the offset block as one of its remember keys, so assigning a
     * different layout rebuilds the offset computation.
     */
    public var layout: SubMenuLayout? = null

    public lateinit var touchMotion: CouiTouchMotion

    public var selectable: Boolean = false

    public var color: Color = Color.Transparent

    public lateinit var shape: Shape

    public lateinit var material: CouiMenuMaterial

    public lateinit var density: Density

    public var nested: Boolean = false

    public lateinit var panel: CouiMenuPanel

    public lateinit var focusState: MutableState<Any?>

    public lateinit var motion: CouiMenuMotion

    public lateinit var menuSizeState: MutableState<CouiMenuMotionPositionProvider?>

    public lateinit var childSizeState: MutableState<IntSize>

    @Composable
    public operator fun BoxScope.invoke(positionProvider: CouiMenuMotionPositionProvider) {
        if (showing) {
            // Keying on parentIndex throws away every block remembered below when the submenu
            // moves to another parent row, so no closure keeps the old row's values.
            key(state.parentIndex) {
                // The block is cached until positionProvider or layout changes, which saves
                // creating a new offset lambda on each recomposition.
                val offsetBlock = remember(positionProvider, layout) {
                    MenuModifierBlocks(5).also { block ->
                        block.first = layout
                        block.second = positionProvider
                    } as Density.() -> IntOffset
                }
                // absoluteOffset applies the offset without mirroring it for right-to-left
                // layouts, and the shadow drawing is attached to the outer box at that offset.
                val offsetModifier = Modifier.then(
                    Modifier.absoluteOffset(
                        offsetBlock
                    )
                ).then(shadow.drawing)
                Box(offsetModifier) {
                    // The layer block is rebuilt when any of these eight inputs changes.
                    // Selectable is passed on as disableTouchThroughAfterEntry and nested is
                    // passed on as expanded.
                    val layerBlock = remember(
                        state,
                        motion,
                        touchMotion,
                        childTouchMotion,
                        selectable,
                        nested,
                        panel,
                        surfaceAlpha
                    ) {
                        SubMenuSurfaceLayer().also { block ->
                            block.state = state
                            block.motion = motion
                            block.touchMotion = touchMotion
                            block.childTouchMotion = childTouchMotion
                            block.disableTouchThroughAfterEntry = selectable
                            block.expanded = nested
                            block.panel = panel
                            block.surfaceAlpha = surfaceAlpha
                        } as GraphicsLayerScope.() -> Unit
                    }
                    // Reports the surface's coordinates through a block that holds subPanel and
                    // state, so it depends only on those two.
                    val positionedBlock = remember(subPanel, state) {
                        SubMenuSurfaceCallbacks(2).also { block ->
                            block.panel = subPanel
                            block.state = state
                        } as (LayoutCoordinates) -> Unit
                    }
                    // The graphics layer comes first so its transform covers everything after it.
                    // The background is painted before the clip and the material is drawn inside
                    // the clipped shape.
                    val surfaceModifier = Modifier.graphicsLayer(layerBlock)
                        .onGloballyPositioned(positionedBlock)
                        .then(shadow.surface)
                        .then(if (popupProperties.excludeFromSystemGesture) Modifier.systemGestureExclusion() else Modifier)
                        .background(color, shape)
                        .clip(shape)
                        .then(material.drawing)

                    // Follow the parent menu's width when it is known
                    val menuSize = menuSizeState.value?.menuSize
                    val widthModifier = if (menuSize != null) {
                        Modifier.width(with(density) { menuSize.width.toDp() })
                    } else {
                        // With no parent size known, the width can range from 128 to 280 dp.
                        Modifier.widthIn(128.dp, 280.dp)
                    }
                    // For example, a child container 1000 px tall at density 2 gives 1000 − 96 =
                    // 904 px, which is 452 dp. A container shorter than 48 dp gives a negative
                    // value, and the next line clamps it to zero.
                    val maxHeight = childSizeState.value.height - with(density) { 48.dp.roundToPx() }
                    val sizeModifier = surfaceModifier.then(widthModifier)
                        .heightIn(max = with(density) { maxHeight.coerceAtLeast(0).toDp() })
                        .width(IntrinsicSize.Min)
                    // The scroll bar is told whether the panel is nested and open and whether the
                    // style is dark. Scrolling is enabled only while state.open is true.
                    val scrollModifier = sizeModifier.then(
                        couiMenuScrollBar(
                            subPanel.scrollBar,
                            nested,
                            state.open,
                            LocalCouiMenuStyle.current.isDark
                        )
                    ).verticalScroll(scrollState, enabled = state.open)
                    // Making the column a traversal group keeps accessibility focus inside the
                    // panel's items before it moves on.
                    Column(scrollModifier.semantics { isTraversalGroup = true }) {
                        // This value is passed to CouiMenuList as enabled, so the items are
                        // enabled only when the panel is nested and open.
                        val disappearing = nested && state.open
                        val onItemClick = remember(focusState, subPanel) {
                            SubMenuItemClick(0).also { block ->
                                block.panel = subPanel
                                block.state = focusState
                            } as (CouiMenuItem) -> Unit
                        }
                        val selection = subPanel.selection
                        // Row 0 is highlighted only for a selectable panel that is open. Otherwise
                        // nothing is highlighted.
                        val highlightIndex = if (selectable && state.open) 0 else null
                        // A back handler exists only for a nested, selectable panel. It is cached
                        // per focusState and subPanel.
                        val onBack = if (nested && selectable) {
                            remember(focusState, subPanel) {
                                {
                                    // The back row activates row 0 of the sub-panel, the parent.
                                    (focusState.value as (CouiMenuPanel, Int) -> Any?).invoke(subPanel, 0)
                                    // Ending with Unit makes the lambda's type () -> Unit,
                                    // whatever the focus function returns.
                                    Unit
                                }
                            }
                        } else {
                            null
                        }
                        CouiMenuList(
                            items = childItems,
                            enabled = disappearing,
                            onItemClick = onItemClick,
                            selection = selection,
                            scrollState = scrollState,
                            panel = subPanel,
                            openedIndex = highlightIndex,
                            onFirstItemClick = onBack
                        )
                    }
                }
            }
        }
    }
}
