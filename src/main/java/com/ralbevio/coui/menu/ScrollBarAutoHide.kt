package com.ralbevio.coui.menu

import android.view.ViewConfiguration
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** Shows the bar, then fades it out after a delay unless scrolling or dragging is in progress. */
internal suspend fun autoHideScrollBar(
    scrollBar: CouiMenuScrollBar,
    firstFrame: Ref.BooleanRef,
) {
    val scroll = scrollBar.scroll
    val alpha = scrollBar.alpha
    // With nothing to scroll, or before measurement, the bar is hidden at once.
    if (scroll.maxValue <= 0 || scroll.maxValue == Int.MAX_VALUE) {
        alpha.snapTo(0f)
        return
    }
    // The first appearance stays visible longer than later ones.
    val timeout = if (firstFrame.element) ViewConfiguration.getScrollDefaultDelay() * 4L else 2_000L
    // Only the first call gets the longer timeout.
    firstFrame.element = false
    alpha.snapTo(1f)
    // While scrolling or dragging, the bar stays fully shown and no fade is scheduled.
    if (scroll.isScrollInProgress || scrollBar.dragging) return

    // If cancelled during this delay, alpha stays at 1.
    delay(timeout)
    alpha.animateTo(
        0f,
        animationSpec = tween(
            durationMillis = ViewConfiguration.getScrollBarFadeDuration(),
            easing = LinearEasing,
        ),
    )
}
