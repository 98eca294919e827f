package com.ralbevio.coui.effect;

import android.graphics.RenderEffect;
import android.graphics.RuntimeShader;

/**
 * 描述边缘发光效果 (CouiEdge) 的数据结构。
 */
public final class CouiEdge {
    // -- Shader 属性 --
    // AGSL Shader 实例
    public RuntimeShader shader;
    // 圆角半径（像素）
    public float radiusPx;
    // 角权重
    public float cornerWeight;
    // 线条的透明度
    public float lineAlpha;
    // 内发光的透明度
    public float innerGlowAlpha;

    // -- 缓存属性 --
    // 缓存的 RenderEffect
    public RenderEffect cachedEffect;
    // 上一次记录时的组件尺寸
    public long lastSize;
    // 上一次记录时的屏幕密度
    public float lastDensity;
}
