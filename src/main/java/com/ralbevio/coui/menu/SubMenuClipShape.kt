/*
 * Builds a clip outline for a sub-menu that grows as progress moves from 0 to 1: the base shape is
 * laid out at an interpolated height and pushed down by a shrinking top offset. Both base and
 * layout must be assigned before the first createOutline call, and progress is read fresh on each
 * call.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class SubMenuClipShape : Shape {
    lateinit var base: Shape
    lateinit var layout: SubMenuLayout
    var progress: Float = 0f

    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // The offset falls linearly from the full layout.padding at progress 0 to zero at progress
        // 1.
        val padding = layout.padding * (1f - progress)
        // The height runs from layout.clipHeight up to the full height; for example, height 200,
        // clipHeight 40 and progress 0.5 give 40 + 160 * 0.5 = 120.
        val clipHeight = (size.height - layout.clipHeight) * progress + layout.clipHeight

        val inset = Outline.Generic(
            Path().also {
                // A negative interpolated height is clamped to zero, and each outline kind is
                // turned into a path shifted down by the offset.
                when (val outline = base.createOutline(size.copy(height = clipHeight.coerceAtLeast(0f)), layoutDirection, density)) {
                    is Outline.Generic -> it.addPath(outline.path, Offset(0f, padding))
                    is Outline.Rectangle -> it.addRect(outline.rect.translate(Offset(0f, padding)))
                    is Outline.Rounded -> it.addPath(Path().also { path ->
                        path.addRoundRect(outline.roundRect)
                    }, Offset(0f, padding))
                }
            },
        )

        return inset
    }

    /**
     * Because compareTo is used, two NaN progress values count as equal, while 0f and -0f count as
     * different.
     */
    override fun equals(other: Any?) = this === other || other is SubMenuClipShape && base == other.base && layout == other.layout && progress.compareTo(other.progress) == 0
    override fun hashCode() = 31 * (31 * base.hashCode() + layout.hashCode()) + progress.hashCode()
    override fun toString() = "SubMenuClipShape(base=$base, layout=$layout, progress=$progress)"
}
