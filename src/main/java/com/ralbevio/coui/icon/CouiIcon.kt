/*
 * Draws an icon by painting a Painter into an empty Box, tinted by default with the current
 * content colour. The ImageVector overload only turns the vector into a painter and calls the
 * Painter form. Accessibility semantics are added only when a description is given.
 */
package com.ralbevio.coui.icon

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.semantics
import com.ralbevio.coui.theme.CouiContentSemantics
import com.ralbevio.coui.theme.LocalCouiContentColor

/** [imageVector] drawn in [tint]; see the Painter form. */
@Composable
fun CouiIcon(
    modifier: Modifier = Modifier,
    imageVector: ImageVector,
    contentDescription: String?,
    tint: Color = LocalCouiContentColor.current,
) {
    // rememberVectorPainter keeps the same painter across recompositions for the same vector.
    CouiIcon(modifier, rememberVectorPainter(imageVector), contentDescription, tint)
}

/**
 * [painter] fitted into the icon's bounds, tinted unless [tint] is unspecified. A description
 * makes the icon an image to accessibility.
 */
@Composable
fun CouiIcon(
    modifier: Modifier = Modifier,
    painter: Painter,
    contentDescription: String?,
    tint: Color = LocalCouiContentColor.current,
) {
    // Color.Unspecified leaves the painter's own colours.
    val colorFilter = if (tint == Color.Unspecified) null else ColorFilter.tint(tint)
    val semantics = if (contentDescription != null) {
        // The description is set on the properties object before it is handed to semantics.
        Modifier.semantics(properties = CouiContentSemantics(0).also { it.contentDescription = contentDescription })
    } else {
        Modifier
    }
    // Fit scales the painter inside the box and keeps its aspect ratio.
    Box(modifier.then(semantics).paint(painter, contentScale = ContentScale.Fit, colorFilter = colorFilter))
}
