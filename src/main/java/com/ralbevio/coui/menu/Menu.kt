/*
 * Builds a Compose popup menu. Menu installs a style and calls CouiMenuContent, which rejects
 * menus more than two levels deep and hands any menu with sub-items to CouiMenuWithSubMenu;
 * otherwise it wraps a CouiMenuList inside CouiMenuPopup. CouiMenuPopup works out the window
 * flags, opens a popup that fills the window, and places the menu box inside it through a
 * motion-aware position provider. It keeps the popup composed until the close motion ends.
 * CouiMenuList stacks fixed-height rows and maps each touch y to a row, so a finger can slide
 * across items. A CouiMenuSelection holds the pressed state that the list and its single sliding
 * CouiMenuPressedIndicator share.
 */
package com.ralbevio.coui.menu

import android.animation.ArgbEvaluator
import android.content.res.Configuration
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.SecureFlagPolicy
import com.ralbevio.coui.checkbox.CouiCheckboxColors
import com.ralbevio.coui.checkbox.CouiCheckboxDefaults
import com.ralbevio.coui.effect.CouiStateProgress
import com.ralbevio.coui.icon.CouiIcon
import com.ralbevio.coui.motion.CouiTouchMotion
import com.ralbevio.coui.motion.couiTouchMotion
import com.ralbevio.coui.motion.rememberCouiTouchMotion
import com.ralbevio.coui.text.CouiText
import com.ralbevio.coui.theme.CouiTheme
import com.ralbevio.coui.theme.LocalCouiDarkTheme
import com.ralbevio.coui.theme.colorSchemeFor
import com.ralbevio.coui.theme.materialTintFor
import io.github.dorrovio.mibandoplusbridge.fly.R
import kotlinx.coroutines.launch

/**
 * Evaluates to 8.dp: (5 - 1.5) * 2 + 1.
 */
val CouiMenuDividerHeight: Dp = (5.dp - 1.5.dp) * 2 + 1.dp

@Composable
fun CouiMenuContent(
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
    // Only two levels are allowed. If any child has children of its own (item A, then child B,
    // then grandchild C), require throws IllegalArgumentException during composition.
    val hasInvalidNestedMenu = items.any { menuItem ->
        menuItem.children.any { child ->
            child.children.isNotEmpty()
        }
    }
    require(!hasInvalidNestedMenu) { "Menu 只支持两级菜单" }

    val hasSubMenu = items.any { it.children.isNotEmpty() }
    if (hasSubMenu) {
        CouiMenuWithSubMenu(
            expanded,
            onDismissRequest,
            items,
            onItemClick,
            modifier,
            properties,
            anchor,
            headerTitle,
            headerTextAlign,
            darkTheme,
        )
        return
    }

    // Remembered for the life of this composition, so pressed and indicator state survive
    // recomposition and are shared by the list and by dismissMenu.
    val selection = remember { CouiMenuSelection() }

    val motion = rememberCouiMenuMotion(expanded)
    val touchMotion = rememberCouiTouchMotion(expanded)
    val shape = LocalCouiMenuStyle.current.shape
    val menuBackdrop = LocalCouiMenuBackdrop.current
    val menuMaterial = if (menuBackdrop != null && (expanded || motion.visible)) {
        couiMenuMaterial(menuBackdrop, shape, expanded, motion, touchMotion, darkTheme)
    } else {
        CouiMenuMaterial()
    }
    // Clears both pressed indices so a stale highlight does not show on the next open.
    // onDismissRequest is forwarded only while expanded, so a dismiss during the close motion is
    // dropped.
    fun dismissMenu() {
        selection.pressedIndex.value = null
        selection.pressedIndicatorIndex.value = null
        if (expanded) onDismissRequest()
    }
    // Keyed on onDismissRequest and expanded, so the remembered reference is rebuilt whenever the
    // values that dismissMenu captures change.
    val onDismiss = remember(onDismissRequest, expanded) { ::dismissMenu }
    // With a backdrop the container stays transparent, so the material drawn behind it shows
    // through.
    val containerColor = if (menuBackdrop != null) {
        Color.Transparent
    } else {
        LocalCouiMenuStyle.current.colors.container
    }
    val motionBgModifier = modifier
        .then(menuMaterial.drawing)
        .then(menuMaterial.input)
    CouiMenuPopup(
        visible = expanded,
        motion = motion,
        touchMotion = touchMotion,
        anchor = anchor,
        onDismissRequest = onDismiss,
        shape = shape,
        containerColor = containerColor,
        modifier = motionBgModifier.widthIn(min = 128.dp, max = 280.dp),
        properties = properties,
    ) { scrollState ->
        CouiMenuList(
            items = items,
            enabled = expanded,
            onItemClick = onItemClick,
            selection = selection,
            scrollState = scrollState,
            headerTitle = headerTitle,
            headerTextAlign = headerTextAlign,
        )
    }
}

@Composable
fun CouiMenuHeader(
    modifier: Modifier,
    text: String,
    textAlign: TextAlign,
) {
    val isDark = LocalCouiMenuStyle.current.isDark
    // The header text gets 20.dp side insets, is cut to two lines with an ellipsis, and uses a
    // partly transparent white or black that follows the style's dark flag.
    CouiText(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 8.dp),
        text = text,
        color = if (isDark) {
            Color(0x8AFFFFFF)
        } else {
            Color(0x8A000000)
        },
        textAlign = textAlign,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = LocalCouiMenuStyle.current.headerTextStyle,
    )
}

@Composable
fun CouiMenuList(
    modifier: Modifier = Modifier,
    items: List<CouiMenuItem>,
    enabled: Boolean,
    onItemClick: (CouiMenuItem) -> Unit,
    selection: CouiMenuSelection,
    scrollState: ScrollState,
    headerTitle: String? = null,
    headerTextAlign: TextAlign = TextAlign.Center,
    panel: CouiMenuPanel? = null,
    openedIndex: Int? = null,
    onFirstItemClick: (() -> Unit)? = null,
) {
    // Both delegate to state objects inside selection, so a write here recomposes both the rows
    // and the indicator.
    var pressedIndex by selection.pressedIndex
    var pressedIndicatorIndex by selection.pressedIndicatorIndex
    val pressedIndicatorSession = selection.pressedIndicatorSession
    val currentOnItemClick by rememberUpdatedState(onItemClick)
    val context = LocalContext.current
    val accessibilityManager = remember(context) {
        context.getSystemService(AccessibilityManager::class.java)
    }
    val hapticFeedback = LocalHapticFeedback.current
    val headerHeightPx = remember { mutableStateOf(0) }
    val headerHeight = if (headerTitle.isNullOrEmpty()) 0 else headerHeightPx.value

    val density = LocalDensity.current
    val itemHeightPx = with(density) { 40.dp.roundToPx() }
    val dividerHeightPx = with(density) { CouiMenuDividerHeight.roundToPx() }
    val verticalPaddingPx = with(density) { 8.dp.roundToPx() }
    // Items are stacked with a fixed height, so each top is the running sum of the heights above it.
    var nextItemTop = 0
    // At density 3, itemHeightPx is 120, so three items get tops 0, 120 and 240.
    val itemTops = items.map { _ ->
        val itemTop = nextItemTop
        nextItemTop += itemHeightPx
        itemTop
    }

    // A panel receives the layout numbers so that its owner can hit-test this list itself. With a
    // panel set, the list's own touch handling below is not installed.
    panel?.items = items
    panel?.itemTops = itemTops
    panel?.headerHeight = headerHeight
    panel?.itemHeight = itemHeightPx

    // Touch tracking is active only while the list is enabled and has no panel. In every other
    // case the rows' own clickables handle taps.
    val touchModifier = if (enabled && panel == null) {
        Modifier.pointerInput(
            enabled,
            items,
            itemHeightPx,
            dividerHeightPx,
            itemTops,
            headerHeight,
            verticalPaddingPx,
            hapticFeedback,
            accessibilityManager,
        ) {
            // Converts a y in this Column's coordinates to a position in the item stack: it adds
            // the scroll offset and removes the 8.dp top padding and the header. For example, y
            // 200, scroll 0, padding 24 and header 0 give contentY 176; with item height 120 that
            // falls on row 1 (120 ≤ 176 < 240). A y above the first row makes indexOfLast return
            // -1, and a y below the last row fails the bound check, so both return null.
            fun itemIndexAt(y: Float): Int? {
                val contentY = y + scrollState.value - verticalPaddingPx - headerHeight
                val index = itemTops.indexOfLast { top -> top <= contentY }
                return if (index in items.indices && contentY < itemTops[index] + itemHeightPx) index else null
            }
            awaitEachGesture {
                // requireUnconsumed = false lets the list see the down even after a row's
                // clickable, which handles the event first in the Main pass, has consumed it.
                val down = awaitFirstDown(requireUnconsumed = false)
                // Under touch exploration this gesture is skipped, and the loop simply waits for
                // the next one.
                if (accessibilityManager?.isTouchExplorationEnabled == true) {
                    return@awaitEachGesture
                }
                var touchedIndex = itemIndexAt(down.position.y)
                pressedIndex = touchedIndex
                pressedIndicatorIndex = touchedIndex
                while (true) {
                    // Only the pointer that started the gesture is followed. If its change is
                    // missing from an event, tracking stops without a click.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) {
                        // The click goes to the last row the finger was over, not the row first
                        // pressed, so sliding and then lifting picks the new row.
                        val releasedIndex = touchedIndex
                        // Fires only if the release is still unconsumed. When a row's own
                        // clickable has already handled the tap, this avoids a second onItemClick.
                        if (releasedIndex != null && !change.isConsumed) {
                            currentOnItemClick(items[releasedIndex])
                        }
                        break
                    }
                    val index = itemIndexAt(change.position.y)
                    // State changes and haptics happen only when the finger crosses into a
                    // different row. Moving into a gap or out of the list clears the press without
                    // a haptic.
                    if (index != touchedIndex) {
                        touchedIndex = index
                        pressedIndex = index
                        pressedIndicatorIndex = index
                        if (index != null) {
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                    }
                }
                // Only pressedIndex is cleared. pressedIndicatorIndex stays set so the indicator
                // can fade out, and onHideIndicator clears it afterwards.
                pressedIndex = null
            }
        }
    } else {
        Modifier
    }

    Column(
        modifier = modifier
            .then(touchModifier)
            .padding(vertical = 8.dp)
            .onGloballyPositioned { coordinates ->
                panel?.contentCoordinates = coordinates
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (!headerTitle.isNullOrEmpty()) {
            CouiMenuHeader(
                modifier = Modifier.onSizeChanged { intSize ->
                    headerHeightPx.value = intSize.height
                },
                text = headerTitle,
                textAlign = headerTextAlign,
            )
        }
        Box(contentAlignment = Alignment.TopStart) {
            // When the session counter changes, this block is composed again from scratch. The
            // indicator then starts at the new top instead of sliding from the old one.
            key(pressedIndicatorSession.intValue) {
                // An index with no matching top gives null, and the indicator then draws nothing.
                val indicatorTop = pressedIndicatorIndex?.let { index ->
                    itemTops.getOrNull(index)?.let { top ->
                        with(density) { top.toDp() }
                    }
                }
                CouiMenuPressedIndicator(
                    indicatorTopDp = indicatorTop,
                    isPressing = pressedIndex != null,
                    progressState = selection.pressedIndicatorProgress,
                    pressHandoff = selection.pressHandoff,
                    onHideIndicator = {
                        if (pressedIndex == null) {
                            // Skipped if a new press began during the fade, so the fresh highlight
                            // is kept.
                            pressedIndicatorIndex = null
                        }
                    },
                )
            }

            Column {
                items.forEachIndexed { itemIndex, item ->
                    val rowClick: (() -> Unit)? =
                        if (itemIndex == 0) onFirstItemClick else null
                    val subMenuOpen = itemIndex == openedIndex
                    val indicatorVisible = pressedIndicatorIndex != null
                    CouiMenuRow(
                        item = item,
                        indicatorVisible = indicatorVisible,
                        subMenuOpen = subMenuOpen,
                        onClick = if (enabled || rowClick != null) {
                            {
                                // pressedIndex is cleared before the callback runs, so the
                                // indicator's fade starts even if the callback closes the menu.
                                pressedIndex = null
                                if (rowClick != null) rowClick() else onItemClick(item)
                            }
                        } else {
                            null
                        },
                    )
                }
            }
        }
    }
}

@Composable
fun CouiMenuRow(
    item: CouiMenuItem,
    indicatorVisible: Boolean,
    subMenuOpen: Boolean,
    onClick: (() -> Unit)?,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val style = LocalCouiMenuStyle.current
    val selectedColor = style.colors.primary
    val unselectedColor = style.colors.onSurface
    val textColor = if (item.selected) selectedColor else unselectedColor
    // The row is 40.dp tall. It is clipped to the item shape after its 1.5.dp vertical inset, so
    // the selected tint and the masks fill only the inner area.
    val rowModifier = Modifier
        .fillMaxWidth()
        .height(40.dp)
        .padding(horizontal = 8.dp, vertical = 1.5.dp)
        .clip(style.itemShape)
        .then(
            if (item.selected) {
                Modifier.background(selectedColor.copy(alpha = 0.12f), RectangleShape)
            } else {
                Modifier
            },
        )

    val rowEnabled = onClick != null
    val isDark = style.isDark
    // ARGB ints. The press mask is stronger than the hover mask in both themes.
    val pressedMaskColor = if (isDark) 0x33FFFFFF else 0x1F000000
    val hoverMaskColor = if (isDark) 0x26FFFFFF else 0x14000000
    val maskEvaluator = remember { ArgbEvaluator() }
    // New progress objects are made when rowEnabled changes. The DisposableEffect keyed on them
    // disposes the old pair.
    val pressProgress = remember(rowEnabled) { CouiStateProgress() }
    val hoverProgress = remember(rowEnabled) { CouiStateProgress() }
    DisposableEffect(pressProgress, hoverProgress) {
        onDispose {
            pressProgress.dispose()
            hoverProgress.dispose()
        }
    }
    LaunchedEffect(interactionSource, rowEnabled) {
        if (!rowEnabled) return@LaunchedEffect
        // Each transition runs in a child coroutine, so collect can move on to the next
        // interaction without waiting for setActive.
        interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press -> launch { pressProgress.setActive(true) }
                is PressInteraction.Release, is PressInteraction.Cancel -> launch { pressProgress.setActive(false) }
                is HoverInteraction.Enter -> launch { hoverProgress.setActive(true) }
                is HoverInteraction.Exit -> launch { hoverProgress.setActive(false) }
            }
        }
    }
    val maskModifier = Modifier
        .hoverable(interactionSource, rowEnabled)
        .drawBehind {
            // The shared pressed indicator already highlights the row while it is shown.
            if (!indicatorVisible) {
                // Interpolates from the same colour at alpha 0 to the full mask. ArgbEvaluator
                // blends alpha linearly, so hover 0x14000000 at progress 0.5 gives alpha 0x0A.
                val hoverArgb = maskEvaluator.evaluate(
                    hoverProgress.value,
                    hoverMaskColor and 0x00FFFFFF,
                    hoverMaskColor,
                ) as Int
                drawRect(Color(hoverArgb))
            }
            // The press mask is drawn even while the shared indicator is visible.
            val pressArgb = maskEvaluator.evaluate(
                pressProgress.value,
                pressedMaskColor and 0x00FFFFFF,
                pressedMaskColor,
            ) as Int
            drawRect(Color(pressArgb))
        }
    val clickModifier = if (onClick != null) {
        // indication = null because the masks drawn above supply the visual feedback.
        Modifier.clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    } else {
        Modifier
    }

    Row(
        modifier = rowModifier
            .then(maskModifier)
            .then(clickModifier)
            .padding(horizontal = 12.dp, vertical = 6.5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CouiText(
            modifier = Modifier.weight(1.0f),
            text = item.text,
            color = textColor,
            style = style.itemTextStyle,
        )
        if (item.children.isNotEmpty()) {
            Spacer(modifier = Modifier.width(12.dp))
            // The chevron appears only on rows with children. It is fully opaque while that row's
            // sub-menu is open and at 30% alpha otherwise.
            CouiIcon(
                modifier = Modifier.size(width = 16.dp, height = 16.dp),
                painter = painterResource(R.drawable.coui_pop_up_next),
                contentDescription = null,
                tint = unselectedColor.copy(alpha = if (subMenuOpen) 1f else 0.3f),
            )
        }
    }
}

@Composable
fun CouiMenuPressedIndicator(
    indicatorTopDp: Dp?,
    isPressing: Boolean,
    progressState: CouiStateProgress,
    pressHandoff: Boolean,
    onHideIndicator: () -> Unit,
) {
    // Returning early also skips the effects below, so nothing animates and nothing is disposed
    // until a top exists.
    if (indicatorTopDp == null) {
        return
    }

    val pressedColor = if (LocalCouiMenuStyle.current.isDark) 0x26FFFFFF else 0x14000000
    val progressEval = remember { ArgbEvaluator() }
    val currentOnHideIndicator by rememberUpdatedState(onHideIndicator)
    // progressState belongs to the CouiMenuSelection, but it is disposed here whenever this
    // indicator leaves composition, including when the session key changes.
    DisposableEffect(progressState) {
        onDispose { progressState.dispose() }
    }
    // With pressHandoff set, a release leaves the indicator at full strength. Otherwise
    // onHideIndicator is called once the fade ends.
    LaunchedEffect(isPressing, progressState, pressHandoff) {
        if (isPressing) {
            progressState.setActive(true)
        } else if (!pressHandoff) {
            progressState.setActive(false) { currentOnHideIndicator() }
        }
    }

    // A damping ratio of 1 is critically damped, so the indicator slides between rows without
    // overshoot.
    val animatedY by animateDpAsState(
        targetValue = indicatorTopDp,
        animationSpec = spring(
            dampingRatio = 1.0f,
            stiffness = 680.0f,
        ),
        label = "couiMenuPressedIndicatorOffsetY",
    )

    // animatedY is read inside the offset lambda, during placement, so the slide moves the box
    // without recomposing it. The 40.dp height and 8.dp side inset match a row.
    val indicatorModifier = Modifier
        .offset { IntOffset(0, animatedY.roundToPx()) }
        .padding(horizontal = 8.dp)
        .fillMaxWidth()
        .height(40.dp)
        .clip(LocalCouiMenuStyle.current.itemShape)

    Box(
        modifier = indicatorModifier.drawBehind {
            val argb = progressEval.evaluate(
                progressState.value,
                pressedColor and 0x00FFFFFF,
                pressedColor,
            ) as Int
            drawRect(Color(argb))
        },
    )
}

@Composable
fun CouiMenuPopup(
    visible: Boolean,
    motion: CouiMenuMotion,
    touchMotion: CouiTouchMotion,
    anchor: CouiMenuAnchor?,
    onDismissRequest: () -> Unit,
    shape: Shape,
    containerColor: Color,
    modifier: Modifier,
    properties: PopupProperties,
    popupModifier: Modifier = Modifier,
    clipContent: Boolean = false,
    contentModifier: Modifier = Modifier,
    shadowProgress: (() -> Float)? = null,
    onPopupView: (View) -> Unit = {},
    surface: @Composable (Modifier, @Composable () -> Unit) -> Unit = { surfaceModifier, surfaceContent ->
        Box(modifier = surfaceModifier) { surfaceContent() }
    },
    onOutsideRequest: (Offset) -> Unit = { onDismissRequest() },
    onPositioned: (CouiMenuMotionPositionProvider) -> Unit = {},
    overlay: @Composable BoxScope.(CouiMenuMotionPositionProvider) -> Unit = {},
    scrollState: ScrollState = rememberScrollState(),
    scrollBar: CouiMenuScrollBar = remember(scrollState) { CouiMenuScrollBar(scrollState) },
    showScrollBar: Boolean = true,
    content: @Composable ColumnScope.(ScrollState) -> Unit,
) {
    // Each time the menu opens it starts scrolled to the top.
    LaunchedEffect(visible, scrollState) {
        if (visible) scrollState.scrollTo(0)
    }
    // Shows the popup before the open motion and keeps it through the close motion.
    LaunchedEffect(visible, motion) {
        CouiMenuPopupExpandEffect(visible, scrollState, motion, scrollBar).animateMotion()
    }
    // Once closed and with the motion no longer visible, nothing is composed and the Popup window
    // goes away.
    if (!visible && !motion.visible) {
        return
    }

    val shadow = rememberCouiMenuShadow(shape, motion, touchMotion, shadowProgress)
    val density = LocalDensity.current
    // Remembered per density. It keeps 8.dp from the side edges and 48.dp from the top and bottom,
    // with zero extra offset.
    val positionProvider = remember(density) {
        with(density) {
            CouiMenuPositionProvider(
                offsetX = DpOffset.Zero.x.roundToPx(),
                offsetY = DpOffset.Zero.y.roundToPx(),
                horizontalMargin = 8.dp.roundToPx(),
                verticalMargin = 48.dp.roundToPx(),
            )
        }
    }
    val touchOffsetY = with(LocalDensity.current) { DpOffset.Zero.y.roundToPx() }
    // The anchor is read through lambdas, so its latest position and visible bounds are used each
    // time the provider runs rather than being fixed here.
    val motionPositionProvider = remember(motion, positionProvider, anchor, touchOffsetY) {
        CouiMenuMotionPositionProvider(
            delegate = positionProvider,
            motion = motion,
            anchorPosition = { anchor?.position },
            visibleWindowBounds = { anchor?.visibleWindowBounds },
            touchOffsetY = touchOffsetY,
        )
    }
    // A state that is updated on every composition. The outside-click handler, whose keys do not
    // include the lambda, therefore always calls the newest onOutsideRequest.
    val currentOnOutsideRequest = remember { mutableStateOf(onOutsideRequest) }.apply { value = onOutsideRequest }
    val view = LocalView.current

    // While the exit animation runs the window neither takes focus nor receives touches.
    var popupFlags = if (visible && properties.focusable) {
        // For example, visible false with focusable true gives WATCH_OUTSIDE_TOUCH | NOT_FOCUSABLE
        // | NOT_TOUCHABLE. SECURE and LAYOUT_NO_LIMITS are added below as the properties require.
        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
    } else {
        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    }
    if (!visible) {
        popupFlags = popupFlags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
    }
    if (properties.securePolicy == SecureFlagPolicy.SecureOn) {
        popupFlags = popupFlags or WindowManager.LayoutParams.FLAG_SECURE
    }
    if (!properties.clippingEnabled) {
        popupFlags = popupFlags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    }
    // inheritSecurePolicy is true only for Inherit. SecureOn is already covered by FLAG_SECURE
    // above.
    val popupProperties = PopupProperties(
        flags = popupFlags,
        inheritSecurePolicy = properties.securePolicy == SecureFlagPolicy.Inherit,
        dismissOnBackPress = properties.dismissOnBackPress,
        dismissOnClickOutside = properties.dismissOnClickOutside,
        excludeFromSystemGesture = false,
        windowType = properties.windowType,
    )
    Popup(
        popupPositionProvider = motionPositionProvider,
        onDismissRequest = onDismissRequest,
        properties = popupProperties,
    ) {
        SideEffect {
            onPopupView(view)
        }
        // The popup window fills the host window at offset 0. The root box reports where that
        // window sits, so the provider can place the menu box inside it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { coordinates ->
                    // Screen location minus window location is the window's origin on screen.
                    val locationOnScreen = IntArray(2)
                    val locationInWindow = IntArray(2)
                    view.getLocationOnScreen(locationOnScreen)
                    view.getLocationInWindow(locationInWindow)
                    // For example, a host view at screen (40, 200) and window (40, 120) puts the
                    // host window origin at (0, 80). A popup root at screen (0, 80) then gives an
                    // origin of (0, 0).
                    motionPositionProvider.popupOriginInHostWindow = coordinates.localToScreen(Offset.Zero).round() -
                        IntOffset(locationOnScreen[0] - locationInWindow[0], locationOnScreen[1] - locationInWindow[1])
                    onPositioned(motionPositionProvider)
                }
                .then(popupModifier),
        ) {
            // Beneath the menu and over the whole window: taps here are outside the menu.
            Spacer(
                Modifier.matchParentSize().pointerInput(
                    visible,
                    properties.dismissOnClickOutside,
                    CouiMenuOutsideClickHandler(currentOnOutsideRequest, visible, properties),
                ),
            )
            // The offset and size callbacks are objects bound to motionPositionProvider and cast
            // to function types. The suppression covers those unchecked casts.
            @Suppress("UNCHECKED_CAST")
            Box(
                modifier = Modifier
                    .absoluteOffset(MenuMotionPositionCallbacks(0).also { it.provider = motionPositionProvider } as Density.() -> IntOffset)
                    .onSizeChanged(MenuMotionPositionCallbacks(1).also { it.provider = motionPositionProvider } as (IntSize) -> Unit)
                    .then(shadow.drawing),
            ) {
                // surface receives the modifier chain and the menu content. The default simply
                // wraps the content in a Box.
                surface(
                    Modifier
                        .graphicsLayer(MenuModifierBlocks(0).also { it.first = motion; it.second = touchMotion } as GraphicsLayerScope.() -> Unit)
                        .then(modifier)
                        .then(shadow.surface)
                        .couiTouchMotion(touchMotion, visible, false, null)
                        .background(containerColor, shape)
                        .then(if (clipContent) Modifier.clip(shape) else Modifier),
                ) {
                    // IntrinsicSize.Min sizes the box from its content's minimum intrinsic width,
                    // so the fillMaxWidth rows share one width instead of stretching to the 280.dp
                    // cap.
                    Box(modifier = contentModifier.width(IntrinsicSize.Min).then(if (showScrollBar) couiMenuScrollBar(scrollBar, visible, true, LocalCouiMenuStyle.current.isDark) else Modifier)) {
                        // Making this a traversal group keeps accessibility services reading the
                        // menu's items together.
                        Column(modifier = Modifier.verticalScroll(scrollState).semantics { isTraversalGroup = true }) {
                            content(scrollState)
                        }
                    }
                }
            }
            // Drawn above the menu box, in the same window.
            overlay(motionPositionProvider)
        }
    }
}

@Composable
fun Menu(
    modifier: Modifier = Modifier,
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    items: ArrayList<CouiMenuItem>,
    onItemClick: (CouiMenuItem) -> Unit,
    style: CouiMenuStyle = defaultCouiMenuStyle(),
    properties: PopupProperties = PopupProperties(focusable = true),
    anchor: CouiMenuAnchor?,
    headerTitle: String?,
    headerTextAlign: TextAlign = TextAlign.Center,
) {
    // Sets the style for every Coui menu composable below and clears LocalCouiMenuDiagnostic.
    // darkTheme is taken from the style, so a custom style decides the material's theme.
    CompositionLocalProvider(
        LocalCouiMenuStyle provides style,
        LocalCouiMenuDiagnostic provides null,
    ) {
        CouiMenuContent(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            items = items,
            onItemClick = onItemClick,
            modifier = modifier,
            properties = properties,
            anchor = anchor,
            headerTitle = headerTitle,
            headerTextAlign = headerTextAlign,
            darkTheme = style.isDark,
        )
    }
}

@Composable
private fun defaultCouiMenuStyle(): CouiMenuStyle {
    // An explicit LocalCouiDarkTheme wins. When it is null, the night bits of the configuration's
    // uiMode are compared with UI_MODE_NIGHT_YES.
    val isDarkTheme = LocalCouiDarkTheme.current
        ?: LocalConfiguration.current.uiMode.and(Configuration.UI_MODE_NIGHT_MASK)
            .equals(Configuration.UI_MODE_NIGHT_YES)

    val colorScheme = colorSchemeFor(isDarkTheme)
    val menuColors = CouiMenuColors(
        surface = colorScheme.menuSurface,
        container = colorScheme.container,
        primary = colorScheme.accentOnSurface,
        onSurface = colorScheme.onSurface,
        onSurfaceVariant = colorScheme.onSurfaceVariant,
        outlineVariant = colorScheme.outlineVariant,
    )
    val checkboxAccent = colorScheme.menuCheckboxAccent
    // Only the checked colours come from the scheme's menu accent. The unchecked and disabled
    // colours are fixed translucent white or black, chosen by theme.
    val checkboxColors = CouiCheckboxColors(
        checked = checkboxAccent,
        unchecked = if (isDarkTheme) Color(0x4DFFFFFF) else Color(0x42000000),
        disabledChecked = checkboxAccent.copy(alpha = 0.3f),
        disabledUnchecked = if (isDarkTheme) Color(0x26FFFFFF) else Color(0x14000000),
        disabledCheckmark = if (isDarkTheme) Color(0x29FFFFFF) else Color(0x8AFFFFFF),
    )

    val itemTextStyle = CouiTheme.typography.menuItem
    val headerTextStyle = CouiTheme.typography.label
    val themeTint = materialTintFor(isDarkTheme)
    return CouiMenuStyle(
        colors = menuColors,
        shape = CouiMenuDefaults.shape,
        itemShape = CouiMenuDefaults.itemShape,
        checkboxShape = CouiCheckboxDefaults.shape,
        checkboxBorderShape = CouiCheckboxDefaults.borderShape,
        checkboxColors = checkboxColors,
        itemTextStyle = itemTextStyle,
        headerTextStyle = headerTextStyle,
        themeTint = themeTint,
        dark = isDarkTheme,
    )
}
