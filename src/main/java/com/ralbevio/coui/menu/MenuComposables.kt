/*
 * Two composable callbacks share one set of captured menu arguments and are chosen by lambdaId. Id
 * 0 renders CouiMenuContent_Kk4hwmE and lets the composer skip it, while any other id calls
 * Menu_uTDjCYA again with the same arguments and a fixed changed value. All fields must be
 * assigned before the first invoke.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Stack
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.PopupProperties

/**
 * Composable lambdas for the menu; [lambdaId] 0 renders the content, any other value re-invokes the menu.
 */
class MenuComposables(@JvmField val lambdaId: Byte) : Function2<Any?, Any?, Any?> {
    @JvmField
    var expanded: Boolean = false

    @JvmField
    var onDismissRequest: Function0<*>? = null

    @JvmField
    var menuStyle: CouiMenuStyle? = null

    /**
     * Passed through to both calls unchanged; its element type is never checked here.
     */
    @JvmField
    var backdrop: ArrayList<*>? = null

    @JvmField
    var onItemSelected: Function1<*, *>? = null

    @JvmField
    var popupModifier: Modifier? = null

    @JvmField
    var containerProperties: PopupProperties? = null

    @JvmField
    var anchor: CouiMenuAnchor? = null

    @JvmField
    var label: String? = null

    @JvmField
    var labelPosition: Byte = 0

    override fun invoke(o: Any?, o1: Any?): Any? {
        when (lambdaId.toInt()) {
            0 -> {
                val expanded = expanded
                val onDismissRequest = onDismissRequest
                val backdrop = backdrop
                val onItemSelected = onItemSelected
                val popupModifier = popupModifier
                val containerProperties = containerProperties
                val anchor = anchor
                val label = label
                val labelPosition = labelPosition
                val menuStyle = menuStyle
                val composer = o as GapComposer
                val changed = o1 as Int
                // The composer decides from the changed bits whether the body must run; when it
                // declines, skipToGroupEnd keeps the earlier output.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Only whether the style's theme tint has an alpha above zero is passed on, so
                    // a fully transparent tint gives false. menuStyle must be non-null here, or
                    // the !! throws a NullPointerException.
                    MenuKt.CouiMenuContent_Kk4hwmE(expanded, onDismissRequest, backdrop, onItemSelected, popupModifier,
                        containerProperties, anchor, label, labelPosition,
                        Color.getAlpha_impl(menuStyle!!.themeTint) > 0f, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val popupModifier = popupModifier
                val expanded = expanded
                val onDismissRequest = onDismissRequest
                val backdrop = backdrop
                val onItemSelected = onItemSelected
                val menuStyle = menuStyle
                val containerProperties = containerProperties
                val anchor = anchor
                val label = label
                val labelPosition = labelPosition
                val composer = o as GapComposer
                // The argument order differs from the content call: the modifier comes first and
                // menuStyle is passed whole, with a fixed changed value instead of a stored one.
                MenuKt.Menu_uTDjCYA(popupModifier, expanded, onDismissRequest, backdrop, onItemSelected, menuStyle,
                    containerProperties, anchor, label, labelPosition, composer, Stack.updateChangedFlags(385))
                return Unit
            }
        }
    }
}
