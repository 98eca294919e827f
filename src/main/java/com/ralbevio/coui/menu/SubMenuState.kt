package com.ralbevio.coui.menu

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize

/**
 * 拖入子菜单的瞬时状态。
 */
class SubMenuState {
    /** 根节点坐标。 */
    var rootCoordinates: LayoutCoordinates? = null

    /**
     * Null means no parent has been recorded yet. show() treats that the same as a switch to a new
     * parent.
     */
    var parentIndex by mutableStateOf<Int?>(null)
    var open by mutableStateOf(false)
    /** 子菜单布局。 */
    var layout by mutableStateOf<SubMenuLayout?>(null)
    /** 子菜单过渡的动画进度。 */
    val progress = Animatable(0f)
    /** 指针是否已进入子菜单。 */
    var entered = false
    /** 主菜单是否需要新的按下事件。 */
    var mainNeedsDown = false
    /** 从主菜单移交过来的按压进度。 */
    var transferredPressProgress = 0f
    /** 收起动画的起始 y 位置；切换父项时清空为 null。 */
    var collapseStartY: Float? = null
    /** 子菜单面板的测量尺寸。 */
    var childSize by mutableStateOf(IntSize.Zero)
    /** 触摸是否直接在子菜单上开始。 */
    var childTouchStartedDirectly = false
    /** 进入时是否重置进度；切换到不同父项时置位。 */
    var resetProgressOnEnter = false

    /**
     * Showing a different parent, or the first parent, zeroes the child size, asks for a progress
     * reset and drops the collapse start. Re-showing the same parent keeps them, so its transition
     * can continue. The pointer flags are cleared on every call.
     */
    fun show(index: Int) {
        val current = parentIndex
        // current is non-null at the second test, so the comparison unboxes it and compares
        // numbers.
        if (current == null || current != index) {
            childSize = IntSize.Zero
            resetProgressOnEnter = true
            collapseStartY = null
        }
        entered = false
        mainNeedsDown = false
        childTouchStartedDirectly = false
        parentIndex = index
        open = true
    }

    /**
     * Only the open flag and entered change. Parent index, size and progress survive, so show()
     * with the same index resumes.
     */
    fun hide() {
        entered = false
        open = false
    }
}
