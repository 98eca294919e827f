package com.ralbevio.coui.effect;

import androidx.compose.ui.unit.DensityImpl;
import androidx.compose.ui.unit.LayoutDirection;

import java.util.ArrayList;
import java.util.List;

/**
 * 渐变渲染器，管理多个 Shader 层。
 */
public final class CouiGradientRenderer {
    // 对应的 Shader 层列表
    public ArrayList shaders;
    // 上一次计算时的组件高度
    public float lastHeight;
    // 上一次的组件尺寸
    public long lastSize;
    public float fadeHeightPx;
    public float height;
    public List passes;
    /**
     * This is a boxed Float, so it may be null. Unboxing it without a check throws
     * NullPointerException.
     */
    public Float gradientSpeed;

    // ==================== 绘制缓存相关变量 ====================
    // 缓存的记录尺寸
    public long recordedSize;
    // 缓存的布局方向
    public LayoutDirection recordedLayoutDirection;
    // 缓存时的密度
    public DensityImpl density;
    public float padding;
}
