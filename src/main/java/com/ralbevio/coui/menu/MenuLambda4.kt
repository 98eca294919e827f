/*
 * Six callbacks behind one Function1, chosen by lambdaId, each reading first, second and one
 * captured int. That int's meaning changes per branch: a fill color, a maximum scroll, a recompose
 * token, an overdraw size, an item index or a top padding. The branches draw an animated fill,
 * place scrolled content, prune stale observations from a recompose scope, draw a gradient
 * backdrop source shifted by the overdraw, record item bounds relative to a container, and stack
 * two placeables.
 */
package com.ralbevio.coui.menu

import android.animation.ArgbEvaluator
import androidx.collection.MutableObjectIntMap
import androidx.compose.foundation.ScrollNode
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionImpl
import androidx.compose.runtime.DerivedSnapshotState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.RecomposeScopeImpl
import androidx.compose.ui.`ZIndexNode$$ExternalSyntheticLambda0`
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.node.NodeCoordinator
import com.ralbevio.coui.effect.CouiStateProgress
import com.ralbevio.coui.effect.GradientBackdropNode
import kotlin.math.MathKt

/**
 * Function object shared by several one-argument lambdas; [lambdaId] selects the body that runs.
 */
@Suppress("UNCHECKED_CAST")
class MenuLambda4(@JvmField val lambdaId: Byte) : Function1<Any?, Any?> {
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    /**
     * An int capture reused by every branch; the name fits only the fill-color branch.
     */
    @JvmField
    var fillColor: Int = 0

    override fun invoke(o: Any?): Any? {
        when (lambdaId.toInt()) {
            0 -> {
                val evaluator = first as ArgbEvaluator
                val progress = second as CouiStateProgress
                val color = fillColor
                val scope = o as DrawScope
                // Progress is clamped to 0..1 so an overshooting animation cannot push the blend
                // past either end. At 0.5 each ARGB channel lands halfway between 0 and the fill
                // color, so an opaque color comes out at about half alpha.
                val evaluated = evaluator.evaluate(progress.value.coerceIn(0f, 1f), 0, color)
                // Shifting the ARGB int into the high 32 bits forms the packed sRGB Color value
                // that Compose uses; the sign-extended upper bits are shifted out.
                DrawScope.`drawRect_n_J9OG0$default`(scope, (evaluated as Int).toLong() shl 32, 0L, 0f, 0, 126)
                return Unit
            }
            1 -> {
                val node = first as ScrollNode
                val maxScroll = fillColor
                val placeable = second as Placeable
                val scope = o as Placeable.PlacementScope
                // The scroll is clamped to 0..maxScroll before negating; a scroll of 150 with a
                // maximum of 100 places the content at -100 on the scrolling axis.
                var scroll = node.state.`value$delegate`.intValue
                if (scroll < 0) {
                    scroll = 0
                }
                val offset = -(if (scroll <= maxScroll) scroll else maxScroll)
                val isVertical = node.isVertical
                val x = if (isVertical) 0 else offset
                val y = if (isVertical) offset else 0
                // The flag is raised only around this one placement and lowered straight after it.
                scope.motionFrameOfReferencePlacement = true
                Placeable.PlacementScope.`placeRelativeWithLayer$default`(scope, placeable, x, y, null, 12)
                scope.motionFrameOfReferencePlacement = false
                return Unit
            }
            2 -> {
                val recomposeScope = first as RecomposeScopeImpl
                val token = fillColor
                val instances = second as MutableObjectIntMap<Any?>
                val composition = o as Composition
                // Pruning runs only while the scope still holds the same token and the same map
                // instance; otherwise the scope has already moved on and nothing is touched.
                if (recomposeScope.currentToken == token && instances == recomposeScope.trackedInstances
                    && composition is CompositionImpl) {
                    // Walks the occupied slots of the map and drops instances recorded under an older token.
                    val metadata = instances.metadata
                    val lastIndex = metadata.size - 2
                    if (lastIndex >= 0) {
                        var index = 0
                        while (true) {
                            var slot = metadata[index]
                            // Groups of eight metadata bytes in which every slot is empty or
                            // deleted are skipped entirely.
                            if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                // Groups before the last scan all eight slots. At the last group,
                                // index - lastIndex is 0, its inverse is -1, and ushr 31 gives 1,
                                // so only 7 slots are scanned.
                                val bitCount = 8 - ((index - lastIndex).inv() ushr 31)
                                for (bit in 0 until bitCount) {
                                    // A byte below 128 marks an occupied slot.
                                    if ((slot and 0xffL) < 128L) {
                                        val entryIndex = (index shl 3) + bit
                                        val key = instances.keys[entryIndex]
                                        // An instance recorded under a token other than the
                                        // current one is stale.
                                        val remove = instances.values[entryIndex] != token
                                        if (remove) {
                                            val observations = composition.observations
                                            MathKt.remove_impl(observations, key, recomposeScope)
                                            if (key is DerivedSnapshotState<*>) {
                                                // A derived state leaves the composition's
                                                // derived-state map only once no scope observes it
                                                // any more.
                                                if (!observations.containsKey(key)) {
                                                    MathKt.removeScope_impl(composition.derivedStates, key)
                                                }
                                                val trackedDependencies = recomposeScope.trackedDependencies
                                                if (trackedDependencies != null) {
                                                    trackedDependencies.remove(key)
                                                }
                                            }
                                        }
                                        if (remove) {
                                            instances.removeValueAt(entryIndex)
                                        }
                                    }
                                    slot = slot shr 8
                                }
                                // A short last group means the walk is finished.
                                if (bitCount != 8) {
                                    return Unit
                                }
                            }
                            if (index == lastIndex) {
                                return Unit
                            }
                            index++
                        }
                    }
                }
                return Unit
            }
            3 -> {
                val size = fillColor
                val node = first as GradientBackdropNode
                val coordinator = second as NodeCoordinator
                val scope = o as DrawScope
                val overdraw = size.toFloat()
                (scope.drawContext.mOnInvalidateMenuCallback as DrawResult).translate(overdraw, overdraw)
                try {
                    val drawBlock = `ZIndexNode$$ExternalSyntheticLambda0`(22.toByte())
                    drawBlock.`f$0` = node
                    drawBlock.`f$1` = coordinator
                    node.drawSource(scope, drawBlock)
                } finally {
                    val transform = scope.drawContext.mOnInvalidateMenuCallback as DrawResult
                    val back = -overdraw
                    transform.translate(back, back)
                }
                return Unit
            }
            4 -> {
                val coordinatesState = first as MutableState<*>
                val itemBounds = second as MutableMap<Any?, Any?>
                val index = fillColor
                val coordinates = o as LayoutCoordinates
                val container = coordinatesState.value as LayoutCoordinates?
                if (container != null) {
                    // Bounds are keyed by the boxed index and measured in the container's local
                    // space; nothing is recorded while the container coordinates are still null.
                    itemBounds[index] = container.localBoundingBoxOf(coordinates, false)
                }
                return Unit
            }
            else -> {
                val paddedPlaceable = first as Placeable
                val paddingTop = fillColor
                val placeable = second as Placeable
                val scope = o as Placeable.PlacementScope
                // The padded placeable sits paddingTop above the origin while the other sits at
                // the origin; with a paddingTop of 12 the first starts at y = -12.
                scope.placeRelative(paddedPlaceable, 0, -paddingTop, 0f)
                scope.placeRelative(placeable, 0, 0, 0f)
                return Unit
            }
        }
    }
}
