/*
 * Replays one FloatingNode_yppBhlo call from the fourteen arguments stored in its fields, so the
 * composer can rerun that single node by itself. The fields are set before the object is handed
 * out, and each invoke reads them in parameter order and ignores the incoming changed argument.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Stack
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.motion.CouiTouchMotion
import kotlin.ResultKt

// Recomposes a floating node with its captured arguments.
class FloatingNodeReplay : Function2<Any?, Any?, Any?> {
    @JvmField var `f$0`: Float = 0f
    lateinit var `f$1`: CouiTouchMotion
    lateinit var `f$2`: CouiPressMotion
    @JvmField var `f$3`: Boolean = false
    lateinit var `f$4`: Shape
    lateinit var `f$5`: GraphicsLayer
    @JvmField var `f$6`: Boolean = false
    @JvmField var `f$7`: Long = 0L
    @JvmField var `f$8`: Boolean = false
    @JvmField var `f$9`: CouiFabExpansion? = null
    lateinit var `f$10`: Function1<*, *>
    lateinit var `f$11`: ComposableLambdaImpl
    @JvmField var `f$12`: Int = 0
    @JvmField var `f$14`: Short = 0

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val width = `f$0`
        val touchMotion = `f$1`
        val pressMotion = `f$2`
        val darkTheme = `f$3`
        val shape = `f$4`
        val layer = `f$5`
        val trailing = `f$6`
        val color = `f$7`
        val enabled = `f$8`
        val expansion = `f$9`
        val onPlaced = `f$10`
        val content = `f$11`
        val changed = `f$12`
        val defaults = `f$14`
        val composer = composerArg as GapComposer
        // The stored changed flags get bit 0 set before passing through Stack.updateChangedFlags;
        // for example, stored flags 6 become 7. The f$14 short is widened to Int for the last
        // argument.
        ResultKt.FloatingNode_yppBhlo(width, touchMotion, pressMotion, darkTheme, shape, layer, trailing, color,
            enabled, expansion, onPlaced, content, composer, Stack.updateChangedFlags(changed or 1), defaults.toInt())
        return Unit
    }
}
