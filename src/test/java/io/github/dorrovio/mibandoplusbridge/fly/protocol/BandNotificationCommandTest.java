package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.github.dorrovio.mibandoplusbridge.fly.notify.HostCallState;

import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.Test;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

public class BandNotificationCommandTest {
    @Test
    public void longCardsAreShortenedToThePayloadAndTooLongNamesRefused() {
        XiaomiProto$Command card = BandNotificationCommand.call("x".repeat(300), 1, Instant.EPOCH, ZoneOffset.UTC);
        XiaomiProto$Command fitted = BandNotificationCommand.fitToPayload(120, card);
        assertTrue(fitted.getSerializedSize() <= 120);
        assertEquals(1, fitted.getNotification().getNotification2().getNotification3().getCallState());
        assertThrows(IllegalArgumentException.class, () -> BandNotificationCommand.fitToPayload(20, card));
        assertThrows(IllegalArgumentException.class,
                () -> BandNotificationCommand.fitToPayload(5, BandNotificationCommand.endCall()));
    }

    @Test
    public void theBandHearsOfEachCallPhaseOnceAndOfTheEndOnlyAfterACall() {
        HostCallState state = new HostCallState();
        assertEquals(HostCallState.Action.NONE, state.update(0, false, true).action);
        assertEquals(HostCallState.Action.SEND, state.update(1, false, false).action);
        assertEquals(HostCallState.Action.NONE, state.update(1, false, false).action);
        assertEquals(HostCallState.Action.END_CALL, state.update(0, false, true).action);
    }
}
