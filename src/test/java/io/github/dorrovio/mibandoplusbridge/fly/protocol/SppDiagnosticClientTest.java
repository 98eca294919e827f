package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import io.github.dorrovio.mibandoplusbridge.fly.service.OwnershipController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$ReportData;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$ReportData$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$System;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$System$Builder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInBand;

@RunWith(RobolectricTestRunner.class)
public class SppDiagnosticClientTest {
    private static final String MAC = "C8:5C:CC:10:20:30";
    private static final String KEY = "00112233445566778899aabbccddeeff";

    private Context context;
    private BandSocketHarness harness;

    /** One runLive on its own thread, as the service runs it. */
    private static final class Live {
        final SppDiagnosticClient client;
        final CompletableFuture<LiveCommandQueue> queue = new CompletableFuture<>();
        final LinkedBlockingQueue<XiaomiProto$Command> commands = new LinkedBlockingQueue<>();
        /** Completes with null when runLive returns, with what it threw otherwise. */
        final CompletableFuture<Throwable> ended = new CompletableFuture<>();

        Live(Context context) {
            client = new SppDiagnosticClient(context);
            Thread thread = new Thread(() -> {
                try {
                    client.runLive(queue::complete, commands::add);
                    ended.complete(null);
                } catch (Throwable e) {
                    ended.complete(e);
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        LiveCommandQueue queue() throws Exception {
            return queue.get(15, TimeUnit.SECONDS);
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BandSocketHarness.seed(context, MAC, KEY);
    }

    @After
    public void tearDown() {
        if (harness != null) {
            harness.close();
        }
    }

    private StandInBand attach(String key, int version) {
        StandInBand band = new StandInBand(key, version);
        harness = BandSocketHarness.attach(context, MAC, band);
        return band;
    }

    private static XiaomiProto$Command command(int type, int subtype) {
        XiaomiProto$Command$Builder builder = XiaomiProto$Command.newBuilder();
        builder.setType(type);
        builder.setSubtype(subtype);
        return (XiaomiProto$Command) builder.build();
    }

    private static XiaomiProto$Command deviceLogRequest() {
        XiaomiProto$ReportData$Builder reportData = XiaomiProto$ReportData.newBuilder();
        ((XiaomiProto$ReportData) reportData.copyOnWriteInstance()).setType();
        XiaomiProto$System$Builder system = XiaomiProto$System.newBuilder();
        ((XiaomiProto$System) system.copyOnWriteInstance()).setReportData((XiaomiProto$ReportData) reportData.build());
        XiaomiProto$Command$Builder builder = XiaomiProto$Command.newBuilder();
        builder.setType(2);
        builder.setSubtype(80);
        builder.setSystem(system);
        return (XiaomiProto$Command) builder.build();
    }

    /** A receive built as the device-log screen builds it. */
    private static XiaomiMassReceive receive(File directory, List<XiaomiMassReceive$Progress> progress) {
        XiaomiMassReceive receive = new XiaomiMassReceive();
        receive.completion = new CompletableFuture<>();
        receive.crc = new CRC32();
        receive.tail = new byte[4];
        receive.fileName = "";
        receive.latestProgress = new XiaomiMassReceive$Progress(0, 0, 0L, "");
        receive.directory = directory;
        receive.progress = progress::add;
        return receive;
    }

    private static String code(CompletionStage<?> stage) throws Exception {
        try {
            stage.toCompletableFuture().get(15, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            return e.getCause().getMessage();
        }
        fail("completed");
        return null;
    }

    @Test
    public void v2LinkAuthenticatesAndHandsOverItsQueue() throws Exception {
        StandInBand band = attach(KEY, 2);
        band.maxPacket = 600;
        Live live = new Live(context);
        assertTrue(live.queue() == live.client.liveCommands);
        assertTrue(live.client.authenticated);
        assertEquals(0, live.client.framing);
        assertEquals(600, live.client.peerPayloadLimit);
        assertTrue(band.authenticated);
    }

    @Test
    public void stopAllEndsEveryLink() throws Exception {
        attach(KEY, 2);
        Live live = new Live(context);
        live.queue();
        assertTrue(SppDiagnosticClient.stopAllAndWait());
        assertNull(live.ended.get(5, TimeUnit.SECONDS));
        assertEquals("stop-all", live.client.closeReason.get());
    }

    @Test
    public void commandsGoBothWays() throws Exception {
        StandInBand band = attach(KEY, 2);
        band.on(17, 0, (b, in) -> b.push(StandInBand.msg(1, 17, 2, 0, 100, 0)));
        Live live = new Live(context);
        LiveCommandQueue queue = live.queue();

        queue.send(command(2, 43)).get(10, TimeUnit.SECONDS);
        assertEquals(43, band.await(2, 43, 5000).getSubtype());
        // the band's weather request (10/3) answers the first command after auth
        assertEquals(10, live.commands.poll(10, TimeUnit.SECONDS).getType());

        band.push(StandInBand.msg(1, 7, 2, 16));
        XiaomiProto$Command pushed = live.commands.poll(10, TimeUnit.SECONDS);
        assertEquals(7, pushed.getType());
        assertEquals(16, pushed.getSubtype());

        XiaomiProto$Command reply = queue.request(command(17, 0), 17, 0).get(10, TimeUnit.SECONDS);
        assertEquals(17, reply.getType());
        assertTrue(reply.hasStatus());
    }

    @Test
    public void dropEndsTheLinkAndANewClientAuthenticates() throws Exception {
        StandInBand band = attach(KEY, 2);
        Live live = new Live(context);
        CompletableFuture<XiaomiProto$Command> pending = live.queue().request(command(22, 0), 22, 0);
        band.await(22, 0, 5000);
        band.dropLink();
        assertNull(live.ended.get(10, TimeUnit.SECONDS));
        assertEquals("EOF", live.client.linkStop);
        assertEquals("LIVE_LINK_CLOSED", code(pending));

        harness.awaitReady();
        Live again = new Live(context);
        again.queue();
        assertTrue(again.client.authenticated);
        assertEquals(2, band.links);
    }

    @Test
    public void deviceLogArrivesNamedInItsParts() throws Exception {
        StandInBand band = attach(KEY, 2);
        byte[] content = new byte[5000];
        new Random(7).nextBytes(content);
        band.serveDeviceLog("logs/log.tar.gz", content, 3, 0);
        Live live = new Live(context);
        LiveCommandQueue queue = live.queue();
        List<XiaomiMassReceive$Progress> progress = new CopyOnWriteArrayList<>();
        XiaomiMassReceive receive = receive(new File(context.getCacheDir(), "device-logs/1"), progress);
        AtomicInteger accepted = new AtomicInteger();
        live.client.beginDeviceLogReceive(receive, accepted::incrementAndGet);

        queue.send(deviceLogRequest()).get(10, TimeUnit.SECONDS);
        XiaomiMassReceive$Result result = receive.completion.get(10, TimeUnit.SECONDS);
        assertEquals("log.tar.gz", result.fileName);
        assertEquals("log.tar.gz", result.file.getName());
        assertArrayEquals(content, Files.readAllBytes(result.file.toPath()));
        XiaomiMassReceive$Progress last = progress.get(progress.size() - 1);
        assertEquals(3, last.currentPart);
        assertEquals(3, last.totalParts);
        assertEquals(5000, last.bytes);
        assertEquals(1, accepted.get());
        for (long end = System.nanoTime() + 5_000_000_000L; live.client.gate.active != null && System.nanoTime() < end; ) {
            Thread.sleep(10); // the read thread frees the gate after the completion
        }
        assertNull(live.client.gate.active);
    }

    @Test
    public void v1BandAuthenticatesWithCcmAndRefusesAivs() throws Exception {
        StandInBand band = attach(KEY, 1);
        Live live = new Live(context);
        LiveCommandQueue queue = live.queue();
        assertEquals(1, live.client.framing);
        queue.send(command(2, 43)).get(10, TimeUnit.SECONDS);
        assertEquals(43, band.await(2, 43, 5000).getSubtype());
        assertEquals(10, live.commands.poll(10, TimeUnit.SECONDS).getType());
        band.push(StandInBand.msg(1, 7, 2, 16));
        assertEquals(16, live.commands.poll(10, TimeUnit.SECONDS).getSubtype());

        assertEquals("AIVS_REQUIRES_SPP_V2", code(live.client.sendAivs(new byte[] {1, 2, 3})));
    }

    @Test
    public void wrongKeyStopsWithHmacMismatch() throws Exception {
        attach("ffeeddccbbaa99887766554433221100", 2);
        Live live = new Live(context);
        Throwable thrown = live.ended.get(15, TimeUnit.SECONDS);
        assertEquals("AUTH_HMAC_MISMATCH", ((SppDiagnosticClient$Failure) thrown).code);
        assertFalse(live.queue.isDone());
        assertNull(live.client.liveCommands);
    }

    @Test
    public void badCrc16StopsTheLink() throws Exception {
        StandInBand band = attach(KEY, 2);
        Live live = new Live(context);
        live.queue();
        byte[] frame = StandInBand.v2Frame(3, 200, new byte[] {1, 1, 8, 2});
        frame[6] ^= 1;
        band.writeRaw(frame);
        assertNull(live.ended.get(10, TimeUnit.SECONDS));
        assertEquals("FRAME_INVALID", live.client.linkStop);
        assertTrue(live.commands.isEmpty());
    }

    @Test
    public void deviceLogRefusalsAndBadCrc32() throws Exception {
        StandInBand band = attach(KEY, 2);
        Live live = new Live(context);
        LiveCommandQueue queue = live.queue();
        File directory = new File(context.getCacheDir(), "device-logs/2");

        band.serveDeviceLog("log.tar.gz", new byte[100], 1, 1);
        XiaomiMassReceive refused = receive(directory, new CopyOnWriteArrayList<>());
        live.client.beginDeviceLogReceive(refused, () -> { });
        queue.send(deviceLogRequest());
        assertEquals("DEVICE_LOG_NO_DATA", code(refused.completion));

        band.on(2, 80, (b, in) -> {
            b.push(StandInBand.msg(1, 2, 2, 81, 4, StandInBand.msg(51, StandInBand.msg(1, 0, 2, 0))));
            List<byte[]> packets = StandInBand.massPackets("log.tar.gz", new byte[300], 2);
            packets.get(1)[packets.get(1).length - 1] ^= 1;
            packets.forEach(b::sendMass);
        });
        XiaomiMassReceive spoiled = receive(directory, new CopyOnWriteArrayList<>());
        live.client.beginDeviceLogReceive(spoiled, () -> { });
        queue.send(deviceLogRequest());
        assertEquals("MASS_CRC_MISMATCH", code(spoiled.completion));
        assertEquals(0, directory.list((dir, name) -> name.endsWith(".part")).length);
    }

    @Test
    public void aivsOverTheNegotiatedSizeFails() throws Exception {
        StandInBand band = attach(KEY, 2);
        band.maxPacket = 64;
        OwnershipController ownership = new OwnershipController(context);
        ownership.takeOver();
        try {
            Live live = new Live(context);
            live.queue();
            assertEquals("AIVS_EXCEEDS_NEGOTIATED_SIZE", code(live.client.sendAivs(new byte[63])));
        } finally {
            ownership.handBack();
        }
    }
}
