package io.github.dorrovio.mibandoplusbridge.fly.notify;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandNotificationCommand;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

/**
 * The phone's calls as the band sees them. Its work runs on coordinator; closed stops it. caller
 * keeps the last name found ("来电" until one is). Each line's call state goes through gate, whose
 * phases NotifyFlow.send turns into the band's call card.
 */
public final class PhoneCallMonitor {
    public final Context context;
    public final ExecutorService coordinator = Executors.newSingleThreadExecutor();
    public final SharedPreferences settings;
    public final HostCallState wireState = new HostCallState();
    public final PhoneCallGate gate = new PhoneCallGate();
    public volatile boolean closed;
    public int savedRingerMode = -1;
    public String caller = "来电";
    private TelephonyCallback listening;

    public PhoneCallMonitor(Context context) {
        this.context = context;
        this.settings = context.getSharedPreferences("notification-settings", Context.MODE_PRIVATE);
        gate.sender = new NotifyFlow(this);
    }

    /** Whether the app may read the phone's call state. */
    public boolean eligible() {
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Reads each line's call state into the gate; listens for changes once it may. Runs on coordinator. */
    public void check() {
        if (closed) return;
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        boolean enabled = telephony != null && eligible() && settings.getBoolean("callsEnabled", false);
        synchronized (gate) {
            gate.connected = BandLiveService.instance != null;
            gate.setEnabled(enabled);
            if (!enabled) return;
            if (listening == null) {
                listening = new CallStateChange(this);
                telephony.registerTelephonyCallback(coordinator, listening);
            }
            HashMap<Integer, PhoneCallGate.State> lines = new HashMap<>();
            SubscriptionManager subscriptions = context.getSystemService(SubscriptionManager.class);
            List<SubscriptionInfo> active = subscriptions == null ? null : subscriptions.getActiveSubscriptionInfoList();
            if (active == null || active.isEmpty()) {
                lines.put(SubscriptionManager.INVALID_SUBSCRIPTION_ID, state(telephony.getCallState()));
            } else {
                for (SubscriptionInfo line : active) {
                    lines.put(line.getSubscriptionId(), state(
                            telephony.createForSubscriptionId(line.getSubscriptionId()).getCallStateForSubscription()));
                }
            }
            gate.apply(lines);
            gate.reconcile();
        }
    }

    /** Stops listening and ends the coordinator. */
    public void close() {
        closed = true;
        synchronized (gate) {
            TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
            if (listening != null && telephony != null) telephony.unregisterTelephonyCallback(listening);
            listening = null;
        }
        coordinator.shutdown();
    }

    private static PhoneCallGate.State state(int callState) {
        return switch (callState) {
            case TelephonyManager.CALL_STATE_RINGING -> PhoneCallGate.State.RINGING;
            case TelephonyManager.CALL_STATE_OFFHOOK -> PhoneCallGate.State.OFFHOOK;
            default -> PhoneCallGate.State.IDLE;
        };
    }

    /**
     * A type-7 command from the band (CouiConfirmDialogAction 20): its dismissal of the ringing
     * call's card silences the ringer, which the call's end restores (NotifyFlow.send).
     */
    public void onBandCommand(XiaomiProto$Command command) {
        if (!NotifyFlow.dismiss(command) || !BandNotificationCommand.CALL_PACKAGE.equals(
                command.getNotification().getNotificationDismiss().getNotificationId().getPackage())) return;
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (gate.phase != 2 || audio == null || savedRingerMode >= 0) return;
        try {
            int mode = audio.getRingerMode();
            audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            savedRingerMode = mode;
            MacIds.line(context, "CALL_RINGER_SILENCED");
        } catch (SecurityException denied) {
            MacIds.line(context, "CALL_RINGER_SILENCE denied");
        }
    }

    /** Re-checks on each call state change of the phone. */
    private static final class CallStateChange extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        private final PhoneCallMonitor monitor;

        CallStateChange(PhoneCallMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void onCallStateChanged(int state) {
            monitor.check();
        }
    }
}
