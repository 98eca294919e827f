/*
 * Groups ten single-capture callbacks behind one Function1 keyed by lambdaId, and all of them read
 * the same first value. They compute a density-based vertical offset, record coordinates for an
 * anchor or a scroll bar, clip a graphics layer to a shape, and trigger a dismiss. Others build
 * dispose objects, format collection or map elements without printing a container inside itself,
 * and unlock a mutex. The captured value must match the chosen id, or the cast throws.
 */
package com.ralbevio.coui.menu

import androidx.compose.animation.core.AnimateAsState
import androidx.compose.runtime.external.kotlinx.collections.immutable.implementations.immutableMap.PersistentHashMap
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.switch_.`SwitchKt$Switch$lambda$2$0$$inlined$onDispose$1`
import com.ralbevio.coui.topappbar.CouiCollapsingAppBarState
import kotlinx.coroutines.sync.MutexImpl

/**
 * Function object shared by several one-argument lambdas; [lambdaId] selects the body that runs.
 */
class MenuLambda3(@JvmField val lambdaId: Byte) : Function1<Any?, Any?> {
    @JvmField
    var first: Any? = null

    override fun invoke(o: Any?): Any? {
        val captured = first
        when (lambdaId.toInt()) {
            0 -> {
                val state = captured as AnimateAsState
                // With a state of 8.dp at density 2, the rounded 16 fills the low half and x stays
                // 0, giving IntOffset(0, 16). The mask also drops the sign-extended high bits a
                // negative value would carry.
                val density = o as Density
                // Vertical offset only: the rounded pixels go into the low (y) half of the packed value.
                return IntOffset.box_impl(density.roundToPx_0680j_4((state.value as Dp).value).toLong() and 0xffffffffL)
            }
            1 -> {
                val anchor = captured as CouiMenuAnchor
                val coordinates = o as LayoutCoordinates
                anchor.`coordinates$delegate`.value = coordinates
                return Unit
            }
            2 -> {
                val shape = captured as Shape
                val scope = o as ReusableGraphicsLayerScope
                // The shape together with clip = true cuts the layer's content to that shape.
                scope.shape = shape
                scope.clip = true
                scope.setCompositingStrategy_aDBOjCE(1)
                return Unit
            }
            3 -> {
                val bar = captured as CouiMenuScrollBar
                val coordinates = o as LayoutCoordinates
                bar.coordinates = coordinates
                return Unit
            }
            4 -> {
                val onDismissRequest = captured as Function0<*>
                // The dismiss function is called each time this callback runs; nothing is cached.
                onDismissRequest.invoke()
                return Unit
            }
            5 -> {
                val motion = captured as CouiPressMotion
                // Ids 5 and 6 build the same dispose type with different ids and store their
                // capture in the same field, whatever its type.
                val result = `SwitchKt$Switch$lambda$2$0$$inlined$onDispose$1`(6.toByte())
                result.`$loadingMotion$inlined` = motion
                return result
            }
            6 -> {
                val state = captured as CouiCollapsingAppBarState
                val result = `SwitchKt$Switch$lambda$2$0$$inlined$onDispose$1`(8.toByte())
                result.`$loadingMotion$inlined` = state
                return result
            }
            // The identity check keeps a collection that holds itself from recursing through its
            // own toString.
            7 -> return if (o === captured as AbstractCollection<*>) "(this Collection)" else o.toString()
            8 -> {
                val map = captured as PersistentHashMap<*, *>
                val entry = o as Map.Entry<*, *>
                val key = entry.key
                // The key and the value are each checked for identity with the map, so a
                // self-referencing entry prints as "(this Map)" instead of recursing.
                val builder = StringBuilder(if (key === map) "(this Map)" else key.toString()).append('=')
                val value = entry.value
                return builder.append(if (value !== map) value.toString() else "(this Map)").toString()
            }
            else -> {
                val mutex = captured as MutexImpl
                // Passing null releases the mutex without naming an owner.
                mutex.unlock(null)
                return Unit
            }
        }
    }
}
