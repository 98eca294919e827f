package com.ralbevio.coui.text

import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup

import com.ralbevio.coui.effect.SpotlightDiagnostic

/**
 * One class serves many unrelated one-argument callbacks. classId picks the body, and each
 * case casts arg to the type it expects.
 */
class CouiModifierBlocks(val classId: Byte) : (Any?) -> Any? {

    override fun invoke(arg: Any?): Any? {
        when (this.classId.toInt()) {
            // The value is discarded, but unboxing still needs a non-null Integer.
            0 -> {
                arg as Int
                return Unit
            }
            1 -> {
                // The rectangle shape clips only because clip is also enabled.
                val graphicsLayer = arg as GraphicsLayerScope
                graphicsLayer.shape = RectangleShape
                graphicsLayer.clip = true
                graphicsLayer.compositingStrategy = CompositingStrategy.Offscreen
                return Unit
            }
            2 -> {
                // Cases 2, 5, 8, 10, 12 and 14 accept their argument and do nothing with it.
                arg as SpotlightDiagnostic
                return Unit
            }
            3 -> {
                val graphicsLayer = arg as GraphicsLayerScope
                // Alpha 0 makes the layer fully transparent while it keeps its size and place in
                // layout.
                graphicsLayer.alpha = 0.0f
                return Unit
            }
            4 -> {
                val semantics = arg as SemanticsPropertyReceiver
                // Cases 4 and 6 are identical and both set the same fixed description.
                semantics.contentDescription = "返回"
                return Unit
            }
            5 -> {
                arg as SemanticsPropertyReceiver
                return Unit
            }
            6 -> {
                val semantics = arg as SemanticsPropertyReceiver
                semantics.contentDescription = "返回"
                return Unit
            }
            7 -> {
                val graphicsLayer = arg as GraphicsLayerScope
                graphicsLayer.compositingStrategy = CompositingStrategy.Offscreen
                return Unit
            }
            8 -> {
                arg as SpotlightDiagnostic
                return Unit
            }
            9 -> {
                val semantics = arg as SemanticsPropertyReceiver
                // Cases 9 and 11 are identical and both mark the node as a traversal group.
                semantics.isTraversalGroup = true
                return Unit
            }
            // The menu's position provider; no cast here.
            10 -> return Unit
            11 -> {
                val semantics = arg as SemanticsPropertyReceiver
                semantics.isTraversalGroup = true
                return Unit
            }
            12 -> {
                arg as SemanticsPropertyReceiver
                return Unit
            }
            13 -> {
                arg as Boolean
                return Unit
            }
            14 -> {
                arg as SemanticsPropertyReceiver
                return Unit
            }
            15 -> {
                arg as Long
                return Unit
            }
            16 -> {
                val semantics = arg as SemanticsPropertyReceiver
                // Marks this node as a heading for accessibility.
                semantics[SemanticsProperties.Heading] = Unit
                return Unit
            }
            // Any id above 16 returns its argument unchanged.
            else -> return arg
        }
    }
}
