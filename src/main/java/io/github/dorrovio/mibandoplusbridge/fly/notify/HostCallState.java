package io.github.dorrovio.mibandoplusbridge.fly.notify;

/**
 * What the band last learned of the phone's call: the phase sent (0 none, 1 incoming, 2 active,
 * 3 outgoing) and what update decided to send for a new phase.
 */
public final class HostCallState {
    public enum Action { NONE, SEND, END_CALL }

    public int session;
    public Action action = Action.NONE;

    /**
     * A repeated phase sends nothing; going idle ends the call the band shows, if any; any other
     * phase is sent. The band's form does not change the table.
     */
    public synchronized HostCallState update(int session, boolean watchForm, boolean idle) {
        if (session == this.session) action = Action.NONE;
        else if (idle) action = this.session == 0 ? Action.NONE : Action.END_CALL;
        else action = Action.SEND;
        this.session = session;
        return this;
    }
}
