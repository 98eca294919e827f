package com.ralbevio.coui.menu

import androidx.compose.ui.layout.LayoutCoordinates

/**
 * `$r8$classId` 0 tolerates a null `f$0` and skips the store; any other id throws
 * NullPointerException if `f$0` was never set.
 */
class MenuPanelCoordinatesRecorder(@JvmField val `$r8$classId`: Byte) : Function1<Any?, Any?> {

    @JvmField
    var `f$0`: CouiMenuPanel? = null

    override fun invoke(p0: Any?): Any? {
        val arity = `$r8$classId`
        val unit = Unit
        val panel = `f$0`
        val coordinates = p0 as LayoutCoordinates
        when (arity.toInt()) {
            0 -> {
                if (panel != null) {
                    panel.contentCoordinates = coordinates
                }
                return unit
            }

            else -> {
                panel!!.surfaceCoordinates = coordinates
                return unit
            }
        }
    }
}
