/*
 * Used as a callback with two roles picked by classId: 0 adds an onDispose that disposes motion,
 * and any other id stores the given LayoutCoordinates in motion.
 */
package com.ralbevio.coui.motion

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.layout.LayoutCoordinates

internal class CouiTouchMotionBinding(private val classId: Byte) : (Any?) -> Any? {
    lateinit var motion: CouiTouchMotion

    override fun invoke(argument: Any?): Any? {
        if (classId == 0.toByte()) {
            return (argument as DisposableEffectScope).onDispose { motion.dispose() }
        } else {
            (argument as LayoutCoordinates).let {
                motion.coordinates = it
                return Unit
            }
        }
    }
}
