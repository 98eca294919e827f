package com.ralbevio.coui.menu

import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Kind 0 tolerates a null panel and skips the store; any other id throws
 * NullPointerException if panel was never set.
 */
class MenuPanelCoordinatesRecorder(@JvmField val kind: Byte) : Function1<Any?, Any?> {

    @JvmField
    var panel: CouiMenuPanel? = null

    override fun invoke(p0: Any?): Any? {
        val panel = this.panel
        val coordinates = p0 as LayoutCoordinates
        when (kind.toInt()) {
            0 -> {
                if (panel != null) {
                    panel.contentCoordinates = coordinates
                }
                return Unit
            }

            else -> {
                panel!!.surfaceCoordinates = coordinates
                return Unit
            }
        }
    }
}
