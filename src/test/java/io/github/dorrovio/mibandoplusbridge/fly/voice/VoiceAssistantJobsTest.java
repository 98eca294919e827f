/*
 * Runs whole voice turns through the app: a ServiceHarness band is registered, BandLiveService is
 * started and its session is awaited, and StandInBandVoice speaks into that band and collects what
 * the band is sent. The service's controller transcribes and answers through the VoiceApiServer
 * that VoiceHarness points the app at, and the tests read its counters and last messages. Replies
 * are matched by session and type number, and every test gets a fresh harness that close() shuts
 * down.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;
import io.github.dorrovio.mibandoplusbridge.fly.service.WatchCommandExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import openai.ToneCode;
import openai.VoiceApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInBand;

import standin.StandInBandVoice;
import standin.StandInBandVoice.Reply;

/** Voice turns as the app runs them: the band speaks, the service's controller asks the stand-in API and answers the band. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantJobsTest {
    private final ServiceHarness harness = new ServiceHarness();
    private StandInBandVoice voice;
    private VoiceApiServer api;
    private BandLiveService service;

    @Before
    public void start() throws Exception {
        // The API is set and the band registered before the service starts; the voice wrapper is
        // built only once awaitSession has returned the running service.
        api = VoiceHarness.api();
        VoiceHarness.pointAtApi(harness.app);
        harness.registerBand();
        BandLiveService.start(harness.app);
        service = harness.awaitSession();
        voice = new StandInBandVoice(harness.band);
    }

    @After
    public void close() {
        harness.close();
    }

    /** The first reply of the session that matches, waiting for it. */
    private Reply await(int session, Predicate<Reply> match) {
        Reply[] found = new Reply[1];
        ServiceHarness.await(() -> {
            for (Reply reply : voice.replies()) {
                if (reply.session() == session && match.test(reply)) {
                    found[0] = reply;
                    return true;
                }
            }
            return false;
        }, 20_000);
        return found[0];
    }

    private VoiceConversationHistory.Entry lastEntry() {
        // The history reads newest first, so index 0 is the latest turn; null while empty.
        List<VoiceConversationHistory.Entry> entries = new AivsStreamParser(harness.app).read();
        return entries.isEmpty() ? null : entries.get(0);
    }

    @Test
    public void aQuestionGoesToTheModelAndTheTimeIsAnsweredHere() {
        // no end from the band: the detector hears the speech end in the silence and stops the band
        int hello = voice.speak("你好", false);
        // On the same session the test expects a type-3 reply, the transcript as the last type-2
        // reply, the answer as type 256 and then a type-4 reply.
        await(hello, reply -> reply.type() == 3);
        assertEquals("你好", await(hello, reply -> reply.type() == 2 && reply.last()).text());
        assertTrue(ShadowLog.getLogsForTag("OplusBandBridge").stream().anyMatch(item -> item.msg.startsWith("VOICE_CAPTURE end=speech-end")));
        assertEquals("你说的是“你好”，共 2 个字。", await(hello, reply -> reply.type() == 256).text());
        await(hello, reply -> reply.type() == 4);
        // The history entry can come after the replies, so the test polls for up to 5 seconds
        // first.
        ServiceHarness.await(() -> lastEntry() != null, 5_000);
        assertEquals(VoiceConversationHistory$Kind.MODEL, lastEntry().kind);

        // The chat count must not change across the time question, which is answered without the
        // model.
        int chats = api.chats.get();
        int time = voice.speak("现在几点", true);
        assertTrue(await(time, reply -> reply.type() == 256).text().startsWith("现在是 "));
        assertEquals(chats, api.chats.get());
    }

    @Test
    public void watchCommandsOpenAnAppAndSetAnAlarm() throws Exception {
        // The flashlight request comes back as a type-266 reply carrying watch.flashlight; the 7
        // o'clock alarm is confirmed as 07:00 and must reach the band as a 17/1 command.
        int light = voice.speak("打开手电筒", true);
        assertEquals("watch.flashlight", await(light, reply -> reply.type() == 266).text());

        int alarm = voice.speak("设置7点的闹钟", true);
        assertEquals("已设置 07:00 的闹钟。", await(alarm, reply -> reply.type() == 256).text());
        assertNotNull(harness.band.await(17, 1, 5_000));
    }

    @Test
    public void aWeatherQuestionCarriesTheSnapshotAndTheRawCaptureIsKept() {
        harness.app.getSharedPreferences("voice-assistant", Context.MODE_PRIVATE).edit()
                .putBoolean("captureRaw", true).commit();

        int rain = voice.speak("明天会下雨吗", true);
        // the service harness's weather source holds today's hours of 北京
        String now = await(rain, reply -> reply.type() == 256).text();
        // The answer starting with 现在： must also appear in the messages last sent to the API,
        // which shows the weather snapshot went to the model.
        assertTrue(now.startsWith("现在：") && api.lastMessages.toString().contains(now));
        ServiceHarness.await(() -> lastEntry() != null, 5_000);
        assertEquals(VoiceConversationHistory$Kind.WEATHER, lastEntry().kind);
        File[] samples = new File(harness.app.getNoBackupFilesDir(), "voice-samples").listFiles();
        // With captureRaw set, exactly one voice-<digits>.raw file is kept under voice-samples.
        assertTrue(samples != null && samples.length == 1 && samples[0].getName().matches("voice-\\d+\\.raw"));
    }

    @Test
    public void aTurnWithUnder2PacketsAsksAgainAndFailsAsVoiceFormat() {
        // Session 9 by hand: a start, one audio frame holding a single 80-byte packet, and an end;
        // fewer than two packets makes the band get asked again and the failure logged as
        // VOICE_FORMAT.
        harness.band.push(StandInBandVoice.envelope(StandInBand.msg(1, 1, 13, 9)));
        harness.band.push(StandInBandVoice.envelope(StandInBand.msg(1, 5, 13, 9, 4, new byte[80])));
        harness.band.push(StandInBandVoice.envelope(StandInBand.msg(1, 3, 13, 9)));
        assertEquals("请再说一遍，我重新识别。", await(9, reply -> reply.type() == 256).text());
        ServiceHarness.await(() -> ShadowLog.getLogsForTag("OplusBandBridge").stream()
                .anyMatch(item -> item.msg.equals("VOICE_ASSISTANT failed VOICE_FORMAT")), 5_000);
    }

    @Test
    public void compactReplyFitsTheBandsPayloadLimit() {
        service.client.peerPayloadLimit = 200;
        // With a 200-byte peer limit, both frames of the shortened reply must fit in 198 bytes,
        // while one more character pushes the tts frame over, so the cut is the longest reply that
        // fits.
        String reply = service.voice.compactReply(7, "晴".repeat(300), true);
        assertTrue(VoiceText.toast(reply, 7).length <= 198 && VoiceText.tts(reply, 7).length <= 198);
        assertTrue(VoiceText.tts(reply + "晴", 7).length > 198);
    }

    @Test
    public void deletingTheNextAlarmWaitsFor15SecondConfirmation() throws Exception {
        // The band answers each 17/0 request with a nested alarm list, whose alarm the confirmed
        // delete reports as 07:30 and removes with a 17/5 command.
        harness.band.on(17, 0, (band, command) -> band.push(StandInBand.msg(1, 17, 2, 0, 19, StandInBand.msg(1,
                StandInBand.msg(1, StandInBand.msg(1, 5, 2, StandInBand.msg(1, StandInBand.msg(1, 7, 2, 30), 2, 1)))))));
        WatchCommandExecutor executor = service.voice.commandExecutor;
        WatchCommand delete = WatchCommandParser.parse("取消闹钟");
        WatchCommand confirmed = WatchCommandParser.parse("确认取消闹钟");
        assertTrue(executor.execute(delete).startsWith("这会取消最近一个已启用的闹钟"));
        assertEquals("已取消最近的一个闹钟：07:30。", executor.execute(confirmed));
        assertNotNull(harness.band.await(17, 5, 5_000));

        executor.execute(delete);
        // Moving the deadline into the past expires the request, so the confirmation is asked
        // again and a pending kind is still held.
        service.pendingDestructiveUntil = System.currentTimeMillis() - 1;
        assertTrue(executor.execute(confirmed).startsWith("这会取消"));
        assertFalse(service.pendingDestructiveKind == null);
    }

    @Test
    public void aFailedTranscriptionFallsBackToThePartial() {
        // The ASR URL points at a failing path, so the turn falls back to the partial set below.
        harness.app.getSharedPreferences("voice-assistant", Context.MODE_PRIVATE).edit()
                .putString("asrUrl", api.baseUrl() + "/nowhere").commit();
        VoiceAssistantController controller = service.voice;
        harness.band.push(StandInBandVoice.envelope(StandInBand.msg(1, 1, 13, 11)));
        ServiceHarness.await(() -> controller.sessionActive, 5_000);
        synchronized (controller) {
            controller.lastPartial = "你好";
        }
        byte[] audio = new byte[0];
        for (byte[] packet : ToneCode.speak("听不清", 0)) audio = concat(audio, packet);
        harness.band.push(StandInBandVoice.envelope(StandInBand.msg(1, 5, 13, 11, 4, audio)));
        harness.band.push(StandInBandVoice.envelope(StandInBand.msg(1, 3, 13, 11)));
        assertEquals("你好", await(11, reply -> reply.type() == 2 && reply.last()).text());
        assertEquals("你说的是“你好”，共 2 个字。", await(11, reply -> reply.type() == 256).text());
    }

    @Test
    public void aStaleTurnSendsNothing() throws Exception {
        VoiceAssistantController controller = service.voice;
        int transcriptions = api.transcriptions.get();
        // A hand-built turn one generation behind the controller still transcribes, counted once,
        // but sends nothing for session 12.
        VoiceTurnTask turn = new VoiceTurnTask((byte) 0);
        turn.controller = controller;
        turn.settingsOrTranscript = VoiceAssistantSettings.load(harness.app);
        turn.audioOrCommand = VoiceText.toOggOpus(new ArrayList<>(ToneCode.speak("你好", 0)), new int[0]);
        turn.reply = 12;
        turn.turnGeneration = controller.generation - 1;
        turn.run();
        assertEquals(transcriptions + 1, api.transcriptions.get());
        assertTrue(voice.replies().stream().noneMatch(reply -> reply.session() == 12));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
