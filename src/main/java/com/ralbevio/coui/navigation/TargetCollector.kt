/*
 * Forwards each emitted number as a Float to `leftExpansion.finishCollapseIfOverlapped` when
 * classId is 0 or 1. Other ids ignore emissions.
 */
package com.ralbevio.coui.navigation

import kotlinx.coroutines.flow.FlowCollector

internal class TargetCollector(
    private val classId: Byte
) : FlowCollector<Any?> {
    /**
     * Must be assigned before the flow emits, since emit casts it without a null check.
     */
    @JvmField var leftExpansion: Any? = null

    override suspend fun emit(value: Any?) {
        // 0 and 1 expect a CouiFabExpansion. A mismatch throws ClassCastException.
        when (classId.toInt()) {
            0 -> (leftExpansion as CouiFabExpansion).finishCollapseIfOverlapped((value as Number).toFloat())
            1 -> (leftExpansion as CouiFabExpansion).finishCollapseIfOverlapped((value as Number).toFloat())
        }
    }
}
