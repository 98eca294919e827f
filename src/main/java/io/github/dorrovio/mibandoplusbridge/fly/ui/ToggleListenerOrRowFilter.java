package io.github.dorrovio.mibandoplusbridge.fly.ui;

import com.ralbevio.coui.host.CouiSwitchView;

import io.github.dorrovio.mibandoplusbridge.fly.hook.OHealthDeviceHook;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Merged lambda, chosen by kind. 0: a toggle row's switch listener; f$0 is the
 * {@link BridgeScreen.ToggleRow}, f$1 its {@link BridgeScreen.ToggleRow.OnStateChangeListener}
 * (CouiSwitchView reads both and reverts the switch when the listener refuses). 1: the module's
 * device tab row filter, used when the row classes could not be checked; f$0 is the host's class
 * loader, f$1 the row class names.
 */
public final class ToggleListenerOrRowFilter implements CouiSwitchView.OnCheckedChangeListener,
        HookRuntime.ThrowingRunnable {
    public final int classId;
    public Object f$0;
    public Object f$1;

    public ToggleListenerOrRowFilter(byte classId) {
        this.classId = classId;
    }

    @Override
    public void run() throws ClassNotFoundException {
        if (classId != 1) return;
        List<?> names = (List<?>) f$1;
        Class<?> adapter = Class.forName("com.heytap.health.device.tab.itemview.WearableItemAdapter", false,
                (ClassLoader) f$0);
        for (Method method : adapter.getDeclaredMethods()) {
            if (!method.getName().equals("setItems")) continue;
            // Our band's rows named in f$1 and hidden by name leave the list the adapter shows.
            HookRuntime.framework.hook(method).intercept(chain -> {
                Object[] args = chain.getArgs().toArray();
                if (args.length == 1 && args[0] instanceof List<?> rows) {
                    ArrayList<Object> kept = new ArrayList<>();
                    for (Object row : rows) {
                        String name = row == null ? "" : row.getClass().getName();
                        String simpleName = name.substring(name.lastIndexOf('.') + 1);
                        boolean hidden = OHealthDeviceHook.HIDE_ITEMS.contains(simpleName) || simpleName.contains("Ota")
                                || simpleName.contains("Firmware") || simpleName.contains("NewFunction")
                                || simpleName.endsWith("UpdateItem");
                        if (!(hidden && names.contains(name) && OHealthDeviceHook.selectedBand(row))) kept.add(row);
                    }
                    args[0] = kept;
                }
                return chain.proceed(args);
            });
        }
    }
}
