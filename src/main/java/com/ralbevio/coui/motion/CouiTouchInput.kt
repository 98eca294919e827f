/*
 * Supplies the Compose entry points for two motion effects: touch-follow deform and press-scale.
 * The remember functions build the motion state once per density or coroutine scope and tie its
 * teardown to the composition. Each modifier builds a fresh input handler whose settings are fixed
 * when it is created. Those settings are also passed as pointerInput keys, so changing any of them
 * restarts the handler with the new values.
 */
package com.ralbevio.coui.motion

import android.view.MotionEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** 平台事件为 ACTION_CANCEL 时返回 true。 */
fun PointerEvent.isCouiTouchCancelled(): Boolean = motionEvent?.actionMasked == MotionEvent.ACTION_CANCEL

/**
 * 创建并记住一个 [CouiTouchMotion]，离开组合时释放；[enabled] 变为 false 时回弹到静止。
 */
@Composable
fun rememberCouiTouchMotion(enabled: Boolean): CouiTouchMotion {
    val density = LocalDensity.current
    // Keyed on density, so a density change builds a new motion with its distances converted
    // again. The effect keyed on motion then disposes the old one.
    val motion = remember(density) {
        // Both distances are stored in pixels; at density 2 they are 300 px and 600 px.
        with(density) { CouiTouchMotion(deformDistance = 150.dp.toPx(), stretchDistance = 300.dp.toPx()) }
    }
    // The binding with classId 0 returns an onDispose that disposes the motion, which stops its
    // springs and cancels its lifetime.
    @Suppress("UNCHECKED_CAST")
    DisposableEffect(motion, effect = CouiTouchMotionBinding(0).also { it.motion = motion } as DisposableEffectScope.() -> DisposableEffectResult)
    // Keyed on enabled, so turning it off springs the motion back to rest with zero velocity;
    // turning it on does nothing here.
    LaunchedEffect(motion, enabled) {
        if (!enabled) motion.release(Offset.Zero)
    }
    return motion
}

/**
 * 按住拖动时让 [motion] 跟手形变。
 *
 * @param consumeDrag 超过 touch slop 后消费移动事件
 * @param targetSize 按下位置对应的目标尺寸；为 null 时使用本节点尺寸
 * @param cancelOnConsumedMove 移动被其他处理者消费时取消形变
 */
fun Modifier.couiTouchMotion(
    motion: CouiTouchMotion,
    enabled: Boolean,
    consumeDrag: Boolean = true,
    targetSize: ((Offset) -> IntSize?)? = null,
    cancelOnConsumedMove: Boolean = false,
): Modifier {
    // The binding with classId 1 stores the coordinates on every placement, and the touch handler
    // ignores events until they are attached.
    @Suppress("UNCHECKED_CAST")
    val storeCoordinates = CouiTouchMotionBinding(1).also { it.motion = motion } as (LayoutCoordinates) -> Unit
    val handler = CouiTouchMotionInput().also {
        it.motion = motion
        it.enabled = enabled
        it.targetSize = targetSize
        it.consumeDrag = consumeDrag
        it.cancelOnConsumedMove = cancelOnConsumedMove
    }
    return onPlaced(storeCoordinates)
        .pointerInput(motion, enabled, consumeDrag, targetSize, cancelOnConsumedMove, block = handler)
}

/**
 * 创建并记住一个 [CouiPressMotion]；其生存周期随组合的协程作用域结束。
 */
@Composable
fun rememberCouiPressMotion(): CouiPressMotion {
    val density = LocalDensity.current.density
    val scope = rememberCoroutineScope()
    // The lifetime job is launched in the composition's scope, so it is cancelled together with
    // that scope.
    val motion = remember(scope) {
        CouiPressMotion().also { motion ->
            motion.spring = CouiSpring(1f, 0.0001f)
            motion.scale = motion.spring.position
            motion.lifetime = scope.launch { CouiPressMotionLifetime(motion).invokeSuspend() }
        }
    }
    // Written on every recomposition, outside remember, so the press handler's 20dp and 150dp area
    // bounds follow the current density without building a new motion.
    motion.density = density
    return motion
}

/**
 * 按下时按目标面积与长宽比缩小 [motion]，松开时回弹。
 *
 * @param cancelOnConsumedMove 移动被其他处理者消费时取消按压
 */
fun Modifier.couiPressMotion(
    motion: CouiPressMotion,
    enabled: Boolean = true,
    cancelOnConsumedMove: Boolean = false,
): Modifier {
    // classId 0 selects the press-scale branch, which returns at once when disabled.
    val handler = CouiPressMotionInput(0).also {
        it.press = motion
        it.enabled = enabled
        it.cancelOnConsumedMove = cancelOnConsumedMove
    }
    return pointerInput(motion, enabled, cancelOnConsumedMove, block = handler)
}
