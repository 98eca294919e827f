package com.ralbevio.coui.effect;

/**
 * 聚光灯 (Spotlight) 的调试诊断事件。
 * <p>实现类描述首次绘制、按下与释放等阶段的状态。
 */
public interface SpotlightDiagnostic {
}
