/*
 * Draws a vertical scroll bar for a menu's ScrollState and lets the user drag it. The class turns
 * the scroll range and the layout size into a thumb rectangle, and hit-tests touches against that
 * rectangle. The composable fills in the pixel sizes and the layout direction on every
 * recomposition, then adds the drag handling and the drawing. A snapshot flow of the scroll
 * position, range, scrolling and dragging state drives the auto-hide. collectLatest cancels a fade
 * that is still waiting whenever one of those values changes.
 */
package com.ralbevio.coui.menu

import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.collectLatest
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Vertical scroll indicator that hit-tests its own thumb bounds.
 */
class CouiMenuScrollBar(
    val scroll: ScrollState,
) {
    /**
     * While this is 0 the thumb is hidden, and contains rejects every touch.
     */
    val alpha = Animatable(0f)
    var dragging by mutableStateOf(false)
    val bounds = Rect()

    /**
     * Set on each layout pass; until the first one, contains returns false.
     */
    var coordinates: LayoutCoordinates? = null
    var width = 0
    var minHeight = 0
    var contentPadding = 0
    var rtl = false

    /**
     * Offset is in this layout's local space. Bounds are recomputed on every call, so they follow
     * the current scroll.
     */
    fun contains(offset: Offset): Boolean {
        val coords = coordinates ?: return false
        if (alpha.value <= 0f || !updateBounds(coords.size.width, coords.size.height)) return false
        return offset.x in bounds.left.toFloat()..bounds.right.toFloat() &&
            offset.y in bounds.top.toFloat()..bounds.bottom.toFloat()
    }

    /**
     * Example: contentHeight 400, padding 8 and maxValue 384 give visible 384 and a thumb height
     * of 384/768*400 = 200. With a scroll value of 192, top is 192/384*(400-200) = 100.
     */
    fun updateBounds(contentWidth: Int, contentHeight: Int): Boolean {
        val visible = (contentHeight - contentPadding * 2).coerceAtLeast(0)
        val maximum = scroll.maxValue
        // ScrollState reports Int.MAX_VALUE until its range has been measured.
        if (maximum <= 0 || maximum == Int.MAX_VALUE || visible == 0) {
            bounds.setEmpty()
            return false
        }
        // The thumb shows the visible share of the total content, but never less than minHeight.
        val height = max(
            minHeight,
            (visible.toFloat() / (maximum.toFloat() + visible.toFloat()) * contentHeight).roundToInt(),
        )
        // Maps the scroll value from 0..maximum onto the free track, 0..contentHeight-height.
        val top = (scroll.value.toFloat() / maximum * (contentHeight - height)).roundToInt()
        // In right-to-left layouts the bar sits on the left edge.
        val left = if (rtl) 0 else contentWidth - width
        bounds.set(left, top, left + width, top + height)
        return true
    }
}

/**
 * The menu's scroll bar: a thumb drawn over the content that shows while the list scrolls, fades
 * after a pause and can be dragged while [enabled].
 */
@Composable
internal fun couiMenuScrollBar(
    scrollBar: CouiMenuScrollBar,
    visible: Boolean,
    enabled: Boolean,
    dark: Boolean,
): Modifier {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // StateListDrawable picks the first state that matches, so the pressed entry comes first. The
    // empty set matches any state.
    val drawable = remember(dark) {
        StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), thumb(if (dark) 0x80FFFFFF.toInt() else 0x80000000.toInt()))
            addState(IntArray(0), thumb(if (dark) 0x4DFFFFFF else 0x4D000000))
        }
    }
    // Sizes are rewritten on every recomposition, so density changes take effect.
    with(density) {
        scrollBar.width = 4.dp.roundToPx()
        scrollBar.minHeight = 24.dp.roundToPx()
        scrollBar.contentPadding = 8.dp.roundToPx()
    }
    scrollBar.rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Hiding snaps alpha to 0, which also stops hit-testing.
    LaunchedEffect(scrollBar, visible) {
        if (!visible) {
            scrollBar.alpha.snapTo(0f)
        } else {
            // The flag is true only for the first emission, which gets the longer timeout.
            snapshotFlow(couiMenuScrollBarFlow(scrollBar)).collectLatest(couiMenuScrollBarCollector(scrollBar, true))
        }
    }
    @Suppress("UNCHECKED_CAST")
    return Modifier
        .onGloballyPositioned { scrollBar.coordinates = it }
        .then(if (enabled) Modifier.pointerInput(scrollBar) { awaitEachGesture { handleScrollBarDrag(scrollBar, scope) } } else Modifier)
        .drawWithContent(MenuModifierBlocks(3).also { it.first = scrollBar; it.second = drawable } as ContentDrawScope.() -> Unit)
}

private fun thumb(color: Int) = GradientDrawable().apply {
    setColor(color)
    cornerRadius = 1000f
}

/** What the bar reacts to: the scroll position and range, and whether it is being moved. */
internal fun couiMenuScrollBarFlow(scrollBar: CouiMenuScrollBar): () -> Any = {
    listOf(scrollBar.scroll.value, scrollBar.scroll.maxValue, scrollBar.scroll.isScrollInProgress, scrollBar.dragging)
}

/** Shows the bar on each change and fades it out later; the first showing stays longer. */
internal fun couiMenuScrollBarCollector(scrollBar: CouiMenuScrollBar, firstFrame: Boolean): suspend (Any) -> Unit {
    // The ref is shared by every call of the returned lambda, so only its first call sees true.
    val first = Ref.BooleanRef().apply { element = firstFrame }
    return { autoHideScrollBar(scrollBar, first) }
}
