/*
 * Captures every argument of one NavigationBar call so that call can be run again later as a plain
 * (Composer, Int) -> Unit value. The constructor takes the arguments in NavigationBar's own
 * parameter order, and invoke hands them back in that same order followed by the composer it
 * receives, so the two lists must be changed together or values will land in the wrong parameters.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.CouiFloatingRenderer

/**
 * Only backdrop, renderer, items, selectedIndex and shape are public; every other captured value
 * is private and read only by invoke.
 */
internal class NavigationBarContent(
    private val modifier: Modifier,
    val backdrop: CouiBackdrop,
    val renderer: CouiFloatingRenderer?,
    val items: List<CouiNavigationItem>,
    val selectedIndex: Int,
    private val icon: ImageVector,
    private val label: String,
    private val enabled: Boolean,
    private val onClick: () -> Unit,
    private val selectedColor: androidx.compose.ui.graphics.Color,
    private val unselectedColor: androidx.compose.ui.graphics.Color,
    private val indicatorHeight: androidx.compose.ui.unit.Dp,
    private val tintIcons: Boolean,
    private val shadowColor: androidx.compose.ui.graphics.Color,
    private val highlightColor: androidx.compose.ui.graphics.Color,
    val shape: androidx.compose.ui.graphics.Shape,
    private val contentShape: Shape,
    private val containerColor: androidx.compose.ui.graphics.Color,
    private val secondaryContainerColor: androidx.compose.ui.graphics.Color,
    private val onSelect: (Int) -> Unit,
) : (Composer, Int) -> Unit {
    // Restarts NavigationBar with the captured arguments.
    override fun invoke(
        composer: Composer,
        changed: Int,
    ): Unit {
        // The incoming changed argument is not forwarded; the call always gets updateChangedFlags
        // applied to a fixed value instead of the caller's change flags.
        NavigationBar(
            modifier,
            backdrop,
            renderer,
            items,
            selectedIndex,
            icon,
            label,
            enabled,
            onClick,
            selectedColor,
            unselectedColor,
            indicatorHeight,
            tintIcons,
            shadowColor,
            highlightColor,
            shape,
            contentShape,
            containerColor,
            secondaryContainerColor,
            onSelect,
            composer,
            updateChangedFlags(71),
        )
    }

}
