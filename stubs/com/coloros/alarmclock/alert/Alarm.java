/* Stand-in for a class of the clock (com.coloros.alarmclock), not rebuilt here: only the members the
 * module looks up (see standin.lsposed.LSPosedHost). One alarm: its id, alert time (epoch ms) and label. */
package com.coloros.alarmclock.alert;

public class Alarm {
    public final int id;
    public final long alertTime;
    public final String label;

    public Alarm(int id, long alertTime, String label) {
        this.id = id;
        this.alertTime = alertTime;
        this.label = label;
    }
}
