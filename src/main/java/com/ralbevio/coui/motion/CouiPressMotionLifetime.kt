/*
 * Ties a CouiPressMotion to a coroutine: one method waits until it is cancelled, and the other
 * releases the press once it ends.
 */
package com.ralbevio.coui.motion

import kotlinx.coroutines.awaitCancellation

/**
 * [CouiPressMotion] 的生存周期。
 *
 * @param motion 管理的状态
 */
class CouiPressMotionLifetime(
    private val motion: CouiPressMotion,
) {
    /**
     * 挂起直到被取消，取消时停止 [CouiPressMotion] 的动画。
     */
    suspend fun invokeSuspend(): Nothing {
        try {
            awaitCancellation()
        } catch (e: Throwable) {
            // The motion is marked disposed before the spring is cancelled, so later release calls
            // skip the spring, and the rethrow lets cancellation keep propagating.
            motion.disposed = true
            motion.spring.cancel()

            throw e
        }
    }

    /**
     * 未处于按下状态时恢复原始大小。
     */
    suspend fun invokeSuspend(pressed: Boolean) {
        if (!pressed) motion.release()
    }
}
