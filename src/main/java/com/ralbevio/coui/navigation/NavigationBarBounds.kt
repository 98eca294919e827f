/*
 * Two suspend functions feed the state of a left expansion, two touch and press motions and two
 * bounds rects into one FabOverlapRatio block and collect the resulting snapshotFlow with a
 * TargetCollector. snapshotFlow re-runs the block whenever snapshot state it read changes and
 * emits only distinct results. The two functions differ only in the integer given to
 * TargetCollector, 0 or 1.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Rect

import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.motion.CouiTouchMotion

internal suspend fun observeNavigationBounds(
    leftExpansion: CouiFabExpansion,
    leftMotion: CouiTouchMotion,
    leftPress: CouiPressMotion,
    leftBounds: MutableState<Rect>,
    menuMotion: CouiTouchMotion,
    menuPress: CouiPressMotion,
    menuBounds: MutableState<Rect>,
) {
    // The collector gets leftExpansion through also before collect starts, so it is set before the
    // first value arrives.
    snapshotFlow(
        FabOverlapRatio(
            leftExpansion,
            leftMotion,
            leftPress,
            leftBounds,
            menuMotion,
            menuPress,
            menuBounds,
        )
    ).collect(TargetCollector(0).also { it.leftExpansion = leftExpansion })
}

internal suspend fun observeMenuBounds(
    leftExpansion: CouiFabExpansion,
    leftMotion: CouiTouchMotion,
    leftPress: CouiPressMotion,
    leftBounds: MutableState<Rect>,
    menuMotion: CouiTouchMotion,
    menuPress: CouiPressMotion,
    menuBounds: MutableState<Rect>,
) {
    // Same block and arguments as observeNavigationBounds; only the collector index 1 differs.
    snapshotFlow(
        FabOverlapRatio(
            leftExpansion,
            leftMotion,
            leftPress,
            leftBounds,
            menuMotion,
            menuPress,
            menuBounds,
        )
    ).collect(TargetCollector(1).also { it.leftExpansion = leftExpansion })
}
