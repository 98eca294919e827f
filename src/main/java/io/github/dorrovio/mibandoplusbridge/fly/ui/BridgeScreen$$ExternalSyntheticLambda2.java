package io.github.dorrovio.mibandoplusbridge.fly.ui;

import com.ralbevio.coui.host.CouiSwitchView;

/**
 * Merged lambda, chosen by kind. 0: a toggle row's switch listener; f$0 is the
 * {@link BridgeScreen.ToggleRow}, f$1 its {@link BridgeScreen.ToggleRow.OnStateChangeListener}
 * (CouiSwitchView reads both and reverts the switch when the listener refuses).
 */
public final class BridgeScreen$$ExternalSyntheticLambda2 implements CouiSwitchView.OnCheckedChangeListener {
    public final int $r8$classId;
    public Object f$0;
    public Object f$1;

    public BridgeScreen$$ExternalSyntheticLambda2(byte classId) {
        this.$r8$classId = classId;
    }
}
