/*
 * Returns values read from SubMenuState, chosen by classId. Ids 0 to 4 read progress, and any
 * other id returns childSize.
 */
package com.ralbevio.coui.menu

import kotlin.ranges.coerceIn

public class SubMenuStateReads(public val classId: Byte) : Function0<Any> {
    public lateinit var state: SubMenuState

    override operator fun invoke(): Any {
        return when (classId.toInt()) {
            0 -> {
                state.progress.value
            }
            1 -> {
                state.progress.value
            }
            2 -> {
                state.progress.value
            }
            3 -> {
                state.progress.value
            }
            // The easing is 1 − (3 − 2t)t². A progress of 0.1 gives t = 0.5 and a result of 0.5. A
            // progress of 0 gives 1, and any progress of 0.2 or more gives 0.
            4 -> {
                // Smoothstep fade-out over the first fifth of the progress
                val t = (state.progress.value / 0.2f).coerceIn(0f, 1f)
                1f - (3f - t * 2f) * (t * t)
            }
            else -> state.childSize
        }
    }
}
