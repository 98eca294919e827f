/* Stand-in for a class of the clock (com.coloros.alarmclock), not rebuilt here: only the members the
 * module looks up (see standin.lsposed.LSPosedHost). The alarm alert: ring starts an alarm's ring,
 * snooze and dismiss end it; ringing holds the ids ringing now, calls lists the three in order. */
package com.coloros.alarmclock.alert;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AlarmAlert {
    public static final AlarmAlert INSTANCE = new AlarmAlert();
    public final Set<Integer> ringing = new LinkedHashSet<>();
    public final List<String> calls = new ArrayList<>();

    public void ring(Alarm alarm) {
        calls.add("ring " + alarm.id);
        ringing.add(alarm.id);
    }

    public void snooze(Alarm alarm) {
        calls.add("snooze " + alarm.id);
        ringing.remove(alarm.id);
    }

    public void dismiss(Alarm alarm) {
        calls.add("dismiss " + alarm.id);
        ringing.remove(alarm.id);
    }
}
