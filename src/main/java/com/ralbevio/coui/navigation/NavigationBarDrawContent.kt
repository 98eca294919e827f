/*
 * Draws the receiver node's own content when invoked; the DrawScope argument is ignored, and every
 * variant value, matched or not, takes the same path.
 */
package com.ralbevio.coui.navigation

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.node.LayoutNodeDrawScope

internal class NavigationBarDrawContent(
    val receiver: LayoutNodeDrawScope,
    public val variant: Byte,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope): Unit {
        when (variant) {
            0.toByte() -> {
                receiver.drawContent()
            }
            else -> {
                receiver.drawContent()
            }
        }
    }

}
