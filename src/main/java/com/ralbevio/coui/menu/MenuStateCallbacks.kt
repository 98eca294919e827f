/*
 * Forwards a value from layout, drawing or effect callbacks into one shared MutableState, acting
 * according to the byte given to the constructor. Besides whole coordinates, cases store the
 * height of an IntSize, a whole IntSize, the size of a set of coordinates or a
 * CouiMenuMotionPositionProvider. Cases 1 and 8 instead read a function from state and call it
 * with the received scope or diagnostic. Case 6 returns a disposable that holds the state.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.IntSize

import com.ralbevio.coui.effect.SpotlightDiagnostic
import com.ralbevio.coui.switch_.SwitchKtSwitchLambda20InlinedOnDispose1

import java.lang.invoke.VarHandle

/**
 * kind picks the case. Most cases overwrite state with the received coordinates, and
 * state must be assigned before invoke.
 */
class MenuStateCallbacks(@JvmField val kind: Byte) : Function1<Any?, Any?> {

    /**
     * Shared by every case; holds the value written or, in cases 1 and 8, the function to call.
     */
    lateinit var state: MutableState<Any?>

    override fun invoke(p0: Any?): Any? {
        when (kind.toInt()) {
            0 -> {
                // the lower 32 bits of the packed size hold the height
                state.value = ((p0 as IntSize).packedValue and 0xffffffffL).toInt()
                return Unit
            }

            1 -> {
                val scope = p0 as ContentDrawScope
                @Suppress("UNCHECKED_CAST")
                val typedValue = state.value as Function1<ContentDrawScope, Unit>
                typedValue.invoke(scope)
                return Unit
            }

            2 -> {
                val coordinates = p0 as LayoutCoordinates
                state.value = coordinates
                return Unit
            }

            3 -> {
                val coordinates = p0 as LayoutCoordinates
                // Stores only the size, not the coordinates themselves.
                state.value = coordinates.size
                return Unit
            }

            4 -> {
                val coordinates = p0 as LayoutCoordinates
                state.value = coordinates
                return Unit
            }

            5 -> {
                val coordinates = p0 as LayoutCoordinates
                state.value = coordinates
                return Unit
            }

            6 -> {
                p0 as DisposableEffectScope
                // Returns a disposable holding this state; the fence keeps the store into it ahead
                // of any store made after it is returned.
                val disposable = SwitchKtSwitchLambda20InlinedOnDispose1(4.toByte())
                disposable.loadingMotionInlined = state
                VarHandle.storeStoreFence()
                return disposable
            }

            7 -> {
                val coordinates = p0 as LayoutCoordinates
                state.value = coordinates
                return Unit
            }

            8 -> {
                val diagnostic = p0 as SpotlightDiagnostic
                @Suppress("UNCHECKED_CAST")
                (state.value as Function1<SpotlightDiagnostic, Unit>).invoke(diagnostic)
                return Unit
            }

            9 -> {
                val coordinates = p0 as LayoutCoordinates
                state.value = coordinates
                return Unit
            }

            10 -> {
                val coordinates = p0 as LayoutCoordinates
                state.value = coordinates
                return Unit
            }

            11 -> {
                val coordinates = p0 as LayoutCoordinates
                state.value = coordinates
                return Unit
            }

            12 -> {
                val provider = p0 as CouiMenuMotionPositionProvider
                state.value = provider
                return Unit
            }

            13 -> {
                val coordinates = p0 as LayoutCoordinates
                state.value = coordinates
                return Unit
            }

            14 -> {
                val coordinates = p0 as LayoutCoordinates
                state.value = coordinates
                return Unit
            }

            15 -> {
                val coordinates = p0 as LayoutCoordinates
                state.value = coordinates
                return Unit
            }

            else -> {
                // Stores the whole IntSize, unlike case 0, which keeps only its height.
                state.value = p0 as IntSize
                return Unit
            }
        }
    }
}
