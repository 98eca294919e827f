/*
 * One Consumer type serves several callers, picked by kind, with target cast to whatever that kind
 * expects. Kind 0 posts transfer progress for a DeviceLogActivity to its main handler as a
 * PostedAppTask. Kind 1 logs a diagnostic line and appends it on a DiagnosticActivity's UI thread.
 * Kind 3 forwards to another consumer and drops its RuntimeExceptions. Kind 2 and any kind above 3
 * write the line through MacIds with the target's context.
 */
package io.github.dorrovio.mibandoplusbridge.fly;

import android.util.Log;

import com.ralbevio.coui.host.PostedAppTask;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.XiaomiMassReceive$Progress;
import io.github.dorrovio.mibandoplusbridge.fly.voice.VoiceAssistantController;

import java.lang.invoke.VarHandle;
import java.util.function.Consumer;

public final class LineAndProgressConsumer implements Consumer {
    public Object target;
    private final byte kind;

    public LineAndProgressConsumer(byte kind) {
        this.kind = kind;
    }

    /**
     * A target of the wrong type for the kind fails with ClassCastException only when accept runs,
     * not here.
     */
    LineAndProgressConsumer bind(Object owner) {
        this.target = owner;
        VarHandle.storeStoreFence();
        return this;
    }

    @Override
    public void accept(Object value) {
        Object target = this.target;
        switch (kind) {
            case 0 -> {
                var activity = (DeviceLogActivity) target;
                var progress = (XiaomiMassReceive$Progress) value;
                // Posting keeps the view work on main, whatever thread accept is called from.
                var update = new PostedAppTask((byte) 8);
                update.owner = activity;
                update.argument = progress;
                VarHandle.storeStoreFence();
                activity.main.post(update);
            }
            case 1 -> {
                var activity = (DiagnosticActivity) target;
                var line = (String) value;
                // The line also goes to logcat under the OplusBandBridge tag before the UI append.
                Log.i("OplusBandBridge", "DIAG_" + line);
                var append = new DiagnosticRunTask((byte) 1);
                append.activity = activity;
                append.line = line;
                VarHandle.storeStoreFence();
                activity.runOnUiThread(append);
            }
            case 2 -> {
                var client = (SppDiagnosticClient) target;
                MacIds.line(client.context, (String) value);
            }
            case 3 -> {
                var listener = (LineAndProgressConsumer) target;
                var progress = (XiaomiMassReceive$Progress) value;
                // a failing progress listener must not break the transfer
                try {
                    listener.accept(progress);
                } catch (RuntimeException ignored) {
                }
            }
            default -> {
                var controller = (VoiceAssistantController) target;
                MacIds.line(controller.context, (String) value);
            }
        }
    }
}
