package io.github.dorrovio.mibandoplusbridge.fly.notify;

import static org.junit.Assert.assertEquals;
import static standin.StandInBand.msg;

import io.github.dorrovio.mibandoplusbridge.fly.hook.DexAnchors;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$MusicInfo;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** OHealth's music state, published by the module, answers the band's music request (18/0). */
@RunWith(RobolectricTestRunner.class)
public class MusicStateJobTest {
    private final ServiceHarness harness = new ServiceHarness();

    /**
     * DexAnchors.app and BandLiveService.lastMusic are static, so they are cleared after each test
     * to keep one test's music state out of the next.
     */
    @After
    public void close() {
        harness.close();
        DexAnchors.app = null;
        BandLiveService.lastMusic = null;
    }

    @Test
    public void theBandGetsThePublishedMusicState() throws Exception {
        harness.registerBand();
        BandLiveService.start(harness.app);
        harness.awaitSession();
        DexAnchors.app = harness.app;
        DexAnchors.publish(true, 1, 65, "Song", "Singer", 42, 180);
        // Waiting for lastMusic confirms that the published state reached the service before the
        // band asks for it.
        ServiceHarness.await(() -> BandLiveService.lastMusic != null, 5_000);
        harness.band.push(msg(1, 18, 2, 0));
        ServiceHarness.await(() -> harness.band.received.stream()
                .anyMatch(c -> c.getType() == 18 && c.getSubtype() == 1), 10_000);
        XiaomiProto$Command reply = harness.band.received.stream()
                .filter(c -> c.getType() == 18 && c.getSubtype() == 1).findFirst().get();
        XiaomiProto$MusicInfo info = reply.getMusic().getMusicInfo();
        assertEquals(1, info.getState());
        assertEquals(65, info.getVolume());
        assertEquals("Song", info.getTrack());
        assertEquals("Singer", info.getArtist());
    }
}
