/*
 * Checks three parts of do-not-disturb handling under Robolectric. The first is PhoneDnd changing
 * the phone's interruption filter, the second is BandDndSync deciding whether an answer to an
 * asked query is mirrored, and the third is BleV1Codec reading a manual zen state out of a parsed
 * Xiaomi command. The first test changes the shadow NotificationManager in place, so the refused
 * attempt has to run before policy access is granted. The codec test builds its input by hand
 * through command(), which wraps a rule list in two enclosing message layers before parsing it.
 */
package io.github.dorrovio.mibandoplusbridge.fly.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import io.github.dorrovio.mibandoplusbridge.fly.protocol.BleV1Codec;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

@RunWith(RobolectricTestRunner.class)
public class DndRulesTest {
    @Test
    public void phoneDndIsSetOnlyWithPolicyAccess() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Starting from the all-pass filter means the later PRIORITY assertion shows a change made
        // by apply, not a leftover state.
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);

        // Without policy access, apply reports neither applied nor policy, and the filter it
        // leaves still lets notifications through.
        PhoneDnd.Attempt refused = PhoneDnd.apply(app, true);
        assertFalse(refused.applied);
        assertFalse(refused.policy);
        assertFalse(PhoneDnd.blocksNotifications(PhoneDnd.currentFilter(app)));

        // Only after access is granted does the same call succeed through the platform path and
        // switch the filter to PRIORITY.
        shadowOf(manager).setNotificationPolicyAccessGranted(true);
        PhoneDnd.Attempt applied = PhoneDnd.apply(app, true);
        assertTrue(applied.applied);
        assertEquals("platform", applied.via);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, PhoneDnd.currentFilter(app));
        // ALARMS counts as blocking, but UNKNOWN does not, so a filter that cannot be read is not
        // treated as do-not-disturb.
        assertTrue(PhoneDnd.blocksNotifications(NotificationManager.INTERRUPTION_FILTER_ALARMS));
        assertFalse(PhoneDnd.blocksNotifications(NotificationManager.INTERRUPTION_FILTER_UNKNOWN));
    }

    @Test
    public void onlyTheFirstAnswerToAnAskedQueryMirrors() {
        BandDndSync quiet = new BandDndSync();
        assertFalse(quiet.answered(null)); // never asked
        quiet.asked = true;
        quiet.answered = false;
        assertTrue(quiet.answered(null)); // a quiet band keeps sync on
        // A second answer on the same object returns false: only the first answer after asking is
        // mirrored.
        assertFalse(quiet.answered(true));

        BandDndSync off = new BandDndSync();
        off.asked = true;
        // An explicit false answer to an asked query is not mirrored, and it leaves on false.
        assertFalse(off.answered(false));
        assertFalse(off.on);
    }

    @Test
    public void bandManualStateComesFromItsManualZenRule() throws Exception {
        // system.phoneZenRules: {name "auto", manual false, state 1}, {name "manual", manual true, state 1}
        byte[] rules = {0x0a, 0x0a, 0x0a, 0x04, 'a', 'u', 't', 'o', 0x10, 0x00, 0x18, 0x01,
                0x0a, 0x0c, 0x0a, 0x06, 'm', 'a', 'n', 'u', 'a', 'l', 0x10, 0x01, 0x18, 0x01};
        assertEquals(Boolean.TRUE, BleV1Codec.manualState(command(rules)));
        // Zeroing the last byte, which is the manual rule's state in the layout described above,
        // flips the result to FALSE.
        rules[rules.length - 1] = 0;
        assertEquals(Boolean.FALSE, BleV1Codec.manualState(command(rules)));
        // A rule list without the manual entry yields null, not FALSE, so unknown stays distinct
        // from off.
        assertNull(BleV1Codec.manualState(command(new byte[] {0x0a, 0x02, 0x10, 0x00})));
    }

    /** A 2/110 command whose system (field 4) carries the given zen rule list (field 71). */
    private static XiaomiProto$Command command(byte[] ruleList) throws Exception {
        ByteArrayOutputStream system = new ByteArrayOutputStream();
        // Each length is written as a single byte, so this helper only builds valid input while
        // the rule list and the system block stay under 128 bytes.
        system.write(new byte[] {(byte) 0xba, 0x04, (byte) ruleList.length});
        system.write(ruleList);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x08, 0x02, 0x10, 0x6e, 0x22, (byte) system.size()});
        system.writeTo(out);
        return XiaomiProto$Command.parseFrom(out.toByteArray());
    }
}
