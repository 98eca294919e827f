/*
 * Tracks touches on one menu list: each pointer input session passes its layout measurements and
 * state holders to awaitCouiMenuPointerEvents, and both pressed indices are reset when the session
 * stops. enabledItemIndexAt maps a position to an item index by subtracting padding and header
 * height and then searching the measured item tops.
 */
package com.ralbevio.coui.menu

import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer handler for the menu list. It runs one awaitCouiMenuPointerEvents per pointer input
 * session and clears the press state when that session ends.
 */
class CouiMenuListPointerInput(
    var items: List<CouiMenuItem>,
    var selection: CouiMenuSelection,
    var accessibilityManager: AccessibilityManager?,
    var scrollState: ScrollState,
    var contentPaddingPx: Int,
    var headerHeightPx: Int,
    var itemHeightPx: Int,
    var dividerHeightPx: Int,
    var itemTopsPx: ArrayList<Int>,
    var hapticFeedback: HapticFeedback,
    var pressedIndexDelegate: MutableState<Int?>,
    var pressedIndicatorIndexDelegate: MutableState<Int?>,
    var currentOnItemClickDelegate: MutableState<(CouiMenuItem) -> Unit>
) : PointerInputEventHandler {
    /**
     * The session stays suspended inside awaitPointerEventScope until it finishes or is cancelled,
     * for example when the handler restarts. The finally block runs in both cases, so no row stays
     * highlighted.
     */
    override suspend fun PointerInputScope.invoke() {
        // The state holders are read once into locals, so the cleanup clears the same states this
        // session wrote, even if the properties are reassigned meanwhile.
        val pressedIndex = pressedIndexDelegate
        val pressedIndicatorIndex = pressedIndicatorIndexDelegate
        try {
            awaitPointerEventScope {
                awaitCouiMenuPointerEvents(
                    scrollState = scrollState,
                    accessibilityManager = accessibilityManager,
                    selection = selection,
                    hapticFeedback = hapticFeedback,
                    pointerInputScope = this@invoke,
                    contentPaddingPx = contentPaddingPx,
                    headerHeightPx = headerHeightPx,
                    itemTopsPx = itemTopsPx,
                    itemHeightPx = itemHeightPx,
                    items = items,
                    pressedIndex = pressedIndex,
                    pressedIndicatorIndex = pressedIndicatorIndex,
                    dividerHeightPx = dividerHeightPx,
                    currentOnItemClick = currentOnItemClickDelegate
                )
            }
        } finally {
            pressedIndex.value = null
            pressedIndicatorIndex.value = null
        }
    }

    companion object {
        /**
         * 回傳座標所在的項目索引；超出寬度或未命中任何項目時回傳 null。
         */
        fun enabledItemIndexAt(
            scope: PointerInputScope,
            contentPaddingPx: Int,
            headerHeightPx: Int,
            itemTopsPx: ArrayList<Int>,
            itemHeightPx: Int,
            items: List<CouiMenuItem>,
            pressPosition: Offset
        ): Int? {
            // Only x is bounded here, to the half-open range from 0 up to the node width. A y
            // value outside every item simply finds no match below.
            val width = scope.size.width
            if (
                pressPosition.x < 0f ||
                pressPosition.x >= width
            ) {
                return null
            }
            // For example, y 120 with padding 20 and a header of 8 gives a touchY of 92.
            val touchY = pressPosition.y - contentPaddingPx - headerHeightPx
            // Each item covers the range from top up to top plus itemHeightPx, excluding the end.
            // With tops [0, 48, 96] and a height of 48, a touchY of 92 matches index 1. If ranges
            // overlap, the first matching top wins.
            val measuredIndex = itemTopsPx.indexOfFirst { top ->
                touchY >= top && touchY < top + itemHeightPx
            }
            // indexOfFirst gives -1 when touchY falls in a gap between items, or above or below
            // all of them.
            if (measuredIndex < 0) {
                return null
            }
            // 索引須對應到既有項目
            items[measuredIndex]
            return measuredIndex
        }
    }
}
