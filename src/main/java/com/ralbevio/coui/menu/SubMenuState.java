package com.ralbevio.coui.menu;

import androidx.compose.animation.core.Animatable;
import androidx.compose.runtime.ParcelableSnapshotMutableState;
import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.unit.IntSize;

/**
 * 拖入子菜单的瞬时状态。
 */
public final class SubMenuState {
    /** 根节点坐标。 */
    public LayoutCoordinates rootCoordinates;
    public ParcelableSnapshotMutableState parentIndex$delegate;
    public ParcelableSnapshotMutableState open$delegate;
    /** 子菜单布局。 */
    public ParcelableSnapshotMutableState layout$delegate;
    /** 子菜单过渡的动画进度。 */
    public Animatable progress;
    /** 指针是否已进入子菜单。 */
    public boolean entered;
    /** 主菜单是否需要新的按下事件。 */
    public boolean mainNeedsDown;
    /** 从主菜单移交过来的按压进度。 */
    public float transferredPressProgress;
    /** 收起动画的起始 y 位置；切换父项时清空为 null。 */
    public Float collapseStartY;
    /** 子菜单面板的测量尺寸。 */
    public ParcelableSnapshotMutableState childSize$delegate;
    /** 触摸是否直接在子菜单上开始。 */
    public boolean childTouchStartedDirectly;
    /** 进入时是否重置进度；切换到不同父项时置位。 */
    public boolean resetProgressOnEnter;

    /**
     * Null means no parent has been recorded yet. show() treats that the same as a switch to a new
     * parent.
     */
    public Integer getParentIndex() {
        return (Integer) parentIndex$delegate.getValue();
    }

    public boolean getOpen() {
        return (boolean) open$delegate.getValue();
    }

    /**
     * Showing a different parent, or the first parent, zeroes the child size, asks for a progress
     * reset and drops the collapse start. Re-showing the same parent keeps them, so its transition
     * can continue. The pointer flags are cleared on every call.
     */
    public void show(int index) {
        Integer current = getParentIndex();
        // current is non-null at the second test, so the comparison unboxes it and compares
        // numbers.
        if (current == null || current != index) {
            childSize$delegate.setValue(IntSize.box_impl(0));
            resetProgressOnEnter = true;
            collapseStartY = null;
        }
        entered = false;
        mainNeedsDown = false;
        childTouchStartedDirectly = false;
        parentIndex$delegate.setValue(index);
        open$delegate.setValue(true);
    }

    /**
     * Only the open flag and entered change. Parent index, size and progress survive, so show()
     * with the same index resumes.
     */
    public void hide() {
        entered = false;
        open$delegate.setValue(false);
    }
}
