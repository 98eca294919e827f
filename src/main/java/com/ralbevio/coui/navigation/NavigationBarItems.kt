/*
 * Lays out the navigation items as equal-width tabs in a row and turns pointer drags, key presses
 * and accessibility clicks into selection requests. During layout each item writes its bounds,
 * relative to the row, into a shared map. The row's gesture handler reads that map to find the
 * item nearest the finger and writes it to the preview index, which drives the highlighted icon
 * and color. The onSelect callback held in onSelectState is called only on pointer release, key
 * press or accessibility click, and only for an index different from selectedIndexState.
 */
package com.ralbevio.coui.navigation

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selectableGroup
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralbevio.coui.effect.maskColor
import com.ralbevio.coui.effect.rememberMaskProgress
import com.ralbevio.coui.icon.CouiIcon
import com.ralbevio.coui.text.CouiText
import kotlin.math.abs

/**
 * Callback and selected index arrive as MutableState, so the gesture, key and semantics handlers
 * read the current values when they fire rather than values captured at first composition.
 */
internal class NavigationBarItems(
    val items: List<CouiNavigationItem>,
    val onSelectState: MutableState<(Int) -> Unit>,
    val selectedIndexState: MutableState<Int>,
    val previewIndexState: MutableIntState,
    val selectedColor: androidx.compose.ui.graphics.Color,
    val unselectedColor: androidx.compose.ui.graphics.Color,
    val dark: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit {
        // A plain map, not snapshot state, so writing bounds during layout causes no
        // recomposition; keying remember on items.size drops the map, and any stale indices, when
        // the item count changes.
        val itemBounds = remember(items.size) { mutableMapOf<Int, Rect>() }
        val rowCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
        Row(
            modifier = Modifier
                .fillMaxSize()
                .semantics { selectableGroup() }
                .onGloballyPositioned { rowCoordinates.value = it }
                .pointerInput(items.size) {
                    // Index of the item whose horizontal center is closest to the pointer.
                    fun nearestIndex(localX: Float): Int? =
                        itemBounds.minByOrNull { (_, rect) ->
                            abs((rect.left + rect.right) / 2f - localX)
                        }?.key

                    // Each gesture starts at a press, follows only that pointer's id, and ends
                    // when that pointer is lifted or no longer appears in an event; the row's
                    // onGloballyPositioned and pointerInput both sit outside the padding, so
                    // pointer x and the stored bounds share one coordinate space.
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // With item centers at 50, 150 and 250 px, a press at x = 120 gives
                        // distances 70, 30 and 130, so index 1 becomes the preview; before any
                        // bounds are stored the lookup returns null and the preview is left
                        // unchanged.
                        nearestIndex(down.position.x)?.let { previewIndexState.intValue = it }
                        while (true) {
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) break
                            nearestIndex(change.position.x)?.let { previewIndexState.intValue = it }
                        }
                        // The committed target is whatever the preview last held, so a gesture
                        // that never found any bounds commits the preview value from before the
                        // press.
                        val target = previewIndexState.intValue
                        // Selection is requested only on release and only when the target differs
                        // from the current selection.
                        if (target != selectedIndexState.value) onSelectState.value(target)
                    }
                }
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            items.forEachIndexed { index, item ->
                val isSelected = previewIndexState.intValue == index
                val itemContentColor = if (isSelected) selectedColor else unselectedColor
                // Remembered by call position inside forEachIndexed, so each item position keeps
                // its own hover and focus source across recompositions.
                val interactionSource = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .onGloballyPositioned { coordinates ->
                            val root = rowCoordinates.value
                            // Bounds are stored only once the row's coordinates are known; until
                            // then the item is missing from the map and cannot be reached by
                            // dragging.
                            if (root != null) {
                                itemBounds[index] = root.localBoundingBoxOf(coordinates, false)
                            }
                        }
                        .semantics(mergeDescendants = true) {
                            selected = isSelected
                            role = Role.Tab
                            // Accessibility clicks go through NavigationBarSelectionChange, which
                            // applies the same only-if-different check and reports the action as
                            // handled.
                            onClick(action = NavigationBarSelectionChange(index, selectedIndexState, onSelectState))
                        }
                        .onKeyEvent { event ->
                            if (event.type == KeyEventType.KeyUp &&
                                (event.key == Key.Enter || event.key == Key.Spacebar)
                            ) {
                                // Enter or Space on key release selects this item when it is not
                                // already selected and consumes the event; every other key event
                                // returns false and passes on.
                                if (index != selectedIndexState.value) onSelectState.value(index)
                                true
                            } else {
                                false
                            }
                        }
                        .focusable(interactionSource = interactionSource),
                    contentAlignment = Alignment.Center,
                ) {
                    val isHovered by interactionSource.collectIsHoveredAsState()
                    val isFocused by interactionSource.collectIsFocusedAsState()
                    // Hover and focus each get their own progress value from rememberMaskProgress,
                    // read later inside drawBehind.
                    val hoverProgress = rememberMaskProgress(isHovered)
                    val focusProgress = rememberMaskProgress(isFocused)
                    val density = LocalDensity.current
                    // The corner radius is converted to pixels here because drawRoundRect inside
                    // drawBehind works in pixels.
                    val cornerRadius = with(density) { 8.dp.toPx() }
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .hoverable(interactionSource, true)
                            .drawBehind {
                                // The mask value depends only on dark; maskColor combines it with
                                // each progress, and the two round rects are drawn one over the
                                // other, so hover and focus layers stack when both are active.
                                val mask = if (dark) 654311423 else 335544320
                                drawRoundRect(maskColor(mask, hoverProgress.value), cornerRadius = CornerRadius(cornerRadius))
                                drawRoundRect(maskColor(mask, focusProgress.value), cornerRadius = CornerRadius(cornerRadius))
                            }
                            .padding(top = 4.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The icon switches to selectedIcon by the same preview-based isSelected,
                        // and null is passed where a content description would go.
                        CouiIcon(
                            Modifier.size(24.dp),
                            if (isSelected) item.selectedIcon else item.icon,
                            null,
                            itemContentColor,
                        )
                        Spacer(Modifier.height(2.dp))
                        // The title is kept to one unwrapped line and cut with an ellipsis when
                        // the weighted item width is too small for it.
                        CouiText(text = item.title, color = itemContentColor, fontSize = 10.sp, fontWeight = FontWeight.Medium,
                            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, style = TextStyle(lineHeight = 12.sp))
                    }
                }
            }
        }
    }

}
