/*
 * Drives one voice-assistant turn at a time from the band's AIVS stream. onAivs parses and
 * de-duplicates payloads; a start instruction opens a session, and audio instructions are split
 * into Opus packets that feed a voice-activity detector and throttled partial transcriptions. A
 * band end, the idle timer or detected speech end leads to finishCapture, which encodes Ogg Opus
 * and queues the full turn on the API worker; replies go back through replySink via sendReply.
 * Mutable state is guarded by the controller's monitor, and generation is bumped on each start,
 * finish, abort, reset and close so queued tasks can tell their turn is stale.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import android.content.Context;

import io.github.dorrovio.mibandoplusbridge.fly.LineAndProgressConsumer;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NotifyFlow;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveConsumer;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveDeferredTask;
import io.github.dorrovio.mibandoplusbridge.fly.service.WatchCommandExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

public final class VoiceAssistantController implements AutoCloseable {
    public ExecutorService apiWorker;
    public int audioCommands;
    public long captureStartedAt;
    public ByteArrayOutputStream captured;
    public OpenAiVoiceClient client;
    public LongSupplier clock;
    public boolean closed;
    public WatchCommandExecutor commandExecutor;
    public ExecutorService commandWorker;
    public Context context;
    /**
     * Counts payloads that failed to parse and audio or end instructions whose session is not the
     * active one; only resetTransport sets it back to zero.
     */
    public int desyncCount;
    public boolean finalizing;
    public String firstChunkProbe;
    public long generation;
    public AivsStreamParser history;
    public ScheduledFuture<?> idleFinish;
    /**
     * Text of the latest partial in this turn; PartialTranscription compares against it to skip
     * repeats, and a new turn resets it to empty.
     */
    public String lastPartial;
    public long lastPartialAt;
    public int lastPayloadHash;
    public int lastPayloadLength;
    public int lastSequence;
    public HashSet<String> loggedFrameGroups;
    public BandLiveConsumer onAnswer;
    public BandLiveConsumer onFailure;
    public BandLiveConsumer onTranscript;
    public ArrayList<byte[]> opusPackets;
    public VoiceOpusFrames$FixedPacketSplitter packetSplitter;
    public int packets;
    public AivsStreamParser parser;
    /**
     * True while a PartialTranscription is queued or running, so at most one runs at a time; the
     * task clears it in its finally block.
     */
    public boolean partialInFlight;
    public NotifyFlow replySink;
    public boolean sessionActive;
    public int sessionId;
    public VoiceAssistantSettings$Values sessionSettings;
    public boolean speechSeen;
    public boolean ttsEnabled;
    public OpusVoiceActivityDetector voiceActivity;
    public WatchCommandExecutor weatherContextProvider;
    public ScheduledExecutorService worker;

    public VoiceAssistantController(Context context, NotifyFlow replySink, WatchCommandExecutor commandExecutor,
                                    BandLiveConsumer onTranscript, BandLiveConsumer onAnswer,
                                    BandLiveConsumer onFailure) {
        this.context = context;
        this.replySink = replySink;
        this.commandExecutor = commandExecutor;
        this.weatherContextProvider = commandExecutor;
        this.onTranscript = onTranscript;
        this.onAnswer = onAnswer;
        this.onFailure = onFailure;
        // The scheduled worker runs idle timers and delayed finishes, apiWorker runs partial and
        // full-turn requests in submission order, and commandWorker runs watch commands. Because
        // each is a separate thread, a slow API call does not hold up commands.
        worker = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "voice-worker"));
        apiWorker = Executors.newSingleThreadExecutor(task -> new Thread(task, "voice-api"));
        commandWorker = Executors.newSingleThreadExecutor(task -> new Thread(task, "voice-command"));
        client = new OpenAiVoiceClient();
        clock = System::currentTimeMillis;
        captured = new ByteArrayOutputStream();
        opusPackets = new ArrayList<>();
        loggedFrameGroups = new HashSet<>();
        packetSplitter = new VoiceOpusFrames$FixedPacketSplitter();
        // The splitter keeps incomplete packet bytes in this 80-byte buffer between chunks;
        // finishCapture discards whatever remains.
        packetSplitter.pending = new byte[80];
        LineAndProgressConsumer invalidSink = new LineAndProgressConsumer((byte) 4);
        invalidSink.target = this;
        packetSplitter.invalidSink = invalidSink;
        parser = new AivsStreamParser();
        history = new AivsStreamParser(context);
        // The detector calls back into the controller: class 0 marks speech as seen, and class 2
        // tries to end the turn on speech end.
        SpeechEndpointTask start = new SpeechEndpointTask((byte) 0);
        start.controller = this;
        SpeechEndpointTask end = new SpeechEndpointTask((byte) 2);
        end.controller = this;
        voiceActivity = new OpusVoiceActivityDetector(context, start, end);
        // Starts at -1 so the first payload is not mistaken for a repeat.
        lastSequence = -1;
        lastPartial = "";
        firstChunkProbe = "";
    }

    /**
     * One AIVS payload of the band (command type 14): a repeat of the last one (sequence, length,
     * hash) is dropped; type 1 starts a turn, 5 carries its audio, 3 ends it.
     */
    public final void onAivs(int seq, byte[] payload) {
        List<AivsStreamParser.Instruction> instructions;
        synchronized (this) {
            if (closed) return;
            // Sequence, length and hash are compared together. A resend with the same sequence and
            // identical bytes is dropped, while the same sequence with different bytes is parsed.
            int hash = Arrays.hashCode(payload);
            if (seq == lastSequence && payload.length == lastPayloadLength && hash == lastPayloadHash) return;
            lastSequence = seq;
            lastPayloadLength = payload.length;
            lastPayloadHash = hash;
            instructions = parser.read(payload);
            // A null result means the parser lost sync: the payload is dropped and the parser's
            // malformed reason is logged.
            if (instructions == null) {
                desyncCount++;
                MacIds.line(context, "VOICE_AIVS malformed=" + parser.malformed + " desync=" + desyncCount);
                return;
            }
        }
        // Instructions are handled outside the first lock, and each branch takes it again, so the
        // closed and session checks are repeated per instruction.
        for (AivsStreamParser.Instruction instruction : instructions) {
            synchronized (this) {
                // Each instruction type is logged once per controller lifetime, since the set is
                // cleared only by close.
                if (loggedFrameGroups.add("type-" + instruction.type)) {
                    MacIds.line(context, "VOICE_AIVS type=" + instruction.type + " session=" + instruction.session);
                }
            }
            if (instruction.type == 1) {
                // Settings are loaded before taking the lock. The generation bump makes any
                // partial still queued for the previous turn drop its result.
                VoiceAssistantSettings$Values settings = VoiceAssistantSettings.load(context);
                synchronized (this) {
                    if (closed) return;
                    generation++;
                    resetCaptureLocked();
                    voiceActivity.reset();
                    sessionActive = true;
                    finalizing = false;
                    sessionId = instruction.session;
                    ttsEnabled = instruction.ttsEnabled;
                    sessionSettings = settings;
                    captureStartedAt = clock.getAsLong();
                    lastPartial = "";
                    // Arms the first idle timer, counted from the captureStartedAt set just above.
                    scheduleIdleLocked();
                }
            } else if (instruction.type == 5) {
                audio(instruction);
            } else if (instruction.type == 3) {
                VoiceAssistantSettings$Values settings;
                synchronized (this) {
                    // An end for a session other than the active one, or one arriving while
                    // finishing, only counts as a desync.
                    if (!sessionActive || finalizing || instruction.session != sessionId) {
                        desyncCount++;
                        continue;
                    }
                    settings = sessionSettings;
                }
                // Passing band-end makes finishCapture skip sending a STOP back to the band.
                if (settings != null && settings.complete()) finishCapture("band-end", settings);
                else abort("settings-missing");
            }
        }
    }

    /** Appends a turn's audio, splits it into Opus packets for the detector, starts a partial. */
    public final synchronized void audio(AivsStreamParser.Instruction instruction) {
        // Audio outside an active, matching session counts as a desync and is discarded.
        if (!sessionActive || finalizing || instruction.session != sessionId) {
            desyncCount++;
            return;
        }
        audioCommands++;
        for (byte[] chunk : instruction.audio) {
            packets++;
            // Records the first eight bytes (or fewer) of the turn's first chunk as hex, for the
            // finish logs.
            if (firstChunkProbe.isEmpty()) {
                StringBuilder probe = new StringBuilder();
                for (int i = 0; i < Math.min(8, chunk.length); i++) probe.append(String.format(Locale.ROOT, "%02x", chunk[i] & 0xff));
                firstChunkProbe = probe.toString();
            }
            captured.writeBytes(chunk);
            // The raw chunk goes to captured, while only complete packets returned by the splitter
            // go to opusPackets. The detector gets its own clone, so later zeroing of the stored
            // arrays does not reach it.
            for (byte[] packet : packetSplitter.accept(chunk)) {
                opusPackets.add(packet);
                voiceActivity.offer(packet.clone());
            }
        }
        // Each accepted audio instruction re-arms the idle timer.
        scheduleIdleLocked();
        long now = clock.getAsLong();
        // A partial starts at most every 1500 ms, once there are at least two packets and the
        // settings are complete. For example, with lastPartialAt 1000 it waits at now 2400 and
        // starts at 2500. The task gets a copy of all packets so far.
        if (!partialInFlight && now - lastPartialAt >= 1500 && opusPackets.size() >= 2
                && sessionSettings != null && sessionSettings.complete()) {
            partialInFlight = true;
            lastPartialAt = now;
            PartialTranscription partial = new PartialTranscription();
            partial.controller = this;
            partial.values = sessionSettings;
            partial.packets = clonePackets(opusPackets, 0);
            partial.partialGeneration = generation;
            partial.previous = lastPartial;
            partial.session = sessionId;
            try {
                apiWorker.execute(partial);
            } catch (RuntimeException e) {
                partialInFlight = false;
            }
        }
    }

    public final void finishCapture(String stopped, VoiceAssistantSettings$Values settings) {
        int droppedBytes;
        ArrayList<byte[]> packets;
        byte[] stream;
        long finishGeneration;
        int id;
        boolean raw;
        int chunks, commands;
        String probe;
        boolean heardSpeech;

        synchronized (this) {
            // Setting finalizing and bumping generation first makes concurrent endings return here
            // and makes in-flight partials discard their result.
            if (closed || !sessionActive || finalizing) return;
            finalizing = true;
            finishGeneration = ++generation;
            if (idleFinish != null) idleFinish.cancel(false);
            idleFinish = null;
            // Bytes still pending in the splitter do not form a full packet, so they are only
            // counted for the log and then zeroed.
            int pendingBytes = packetSplitter.pendingBytes;
            byte[] pending;
            if (pendingBytes == 0) {
                packetSplitter.logInvalidTotal();
                pending = new byte[0];
            } else {
                pending = Arrays.copyOf(packetSplitter.pending, pendingBytes);
                Arrays.fill(packetSplitter.pending, (byte) 0);
                packetSplitter.pendingBytes = 0;
                packetSplitter.logInvalidTotal();
            }
            droppedBytes = pending.length;
            Arrays.fill(pending, (byte) 0);
            // Everything used after the lock is snapshotted here, because resetCaptureLocked below
            // clears the capture state for the next turn.
            packets = clonePackets(opusPackets, 0);
            chunks = this.packets; commands = audioCommands; probe = firstChunkProbe;
            heardSpeech = speechSeen; stream = captured.toByteArray(); id = sessionId;
            raw = ttsEnabled; sessionActive = false;
            resetCaptureLocked();
            voiceActivity.reset();
        }
        if (droppedBytes > 0) MacIds.line(context, "VOICE_AUDIO dropped-tail bytes=" + droppedBytes);

        // Endings decided on the phone (silence, speech end) send STOP to the band; a band-end
        // does not.
        if (!"band-end".equals(stopped)) {
            ByteArrayOutputStream down = new ByteArrayOutputStream();

            VoiceText.fieldVarint(down, 1, 3); // AIVS STOP
            VoiceText.fieldVarint(down, 13, id);
            send(id, VoiceText.wrapper(List.of(down.toByteArray())));
        }

        MacIds.line(context, "VOICE_FRAMES stage=finish chunks=" + chunks
                + " extracted=" + packets.size()
                + " streamBytes=" + stream.length + " probe=" + probe);
        if (!packets.isEmpty()) {
            // Packet length range and total byte count, for the log only.
            int minLine = Integer.MAX_VALUE, maxLine = 0, lineBytes = 0;

            for (byte[] packet : packets) {
                minLine = Math.min(minLine, packet.length);
                maxLine = Math.max(maxLine, packet.length);
                lineBytes += packet.length;
            }
            MacIds.line(context, "VOICE_PACKET firstLen=" + packets.get(0).length
                    + " minLen=" + minLine + " maxLen=" + maxLine + " bytes=" + lineBytes
                    + " firstToc=0x" + String.format(Locale.ROOT, "%02x", packets.get(0)[0] & 0xff));
        }

        // With captureRaw set, the raw stream is saved under the no-backup directory. bytes is the
        // smaller of the stream and file lengths, so truncated means the file is shorter than the
        // capture.
        if (settings.captureRaw) {
            try {
                File dir = new File(context.getNoBackupFilesDir(), "voice-samples");
                File saved = VoiceText.save(dir, stream, System.currentTimeMillis());
                if (saved != null) {
                    int bytes = (int) Math.min(stream.length, saved.length());
                    MacIds.line(context, "VOICE_DEBUG_SAMPLE reason=finish bytes=" + bytes
                            + " captured=" + stream.length + " truncated=" + (bytes < stream.length));
                }
            } catch (Exception e) { MacIds.line(context, "VOICE_DEBUG_SAMPLE failed"); }
        }

        // Fewer than two packets is treated as unusable audio: a retry prompt is sent and the
        // failure is reported as VOICE_FORMAT.
        if (packets.size() < 2) {
            wipe(packets); Arrays.fill(stream, (byte) 0);
            sendReply(id, "请再说一遍，我重新识别。", raw);
            onFailure.accept("VOICE_FORMAT");
            return;
        }
        byte[] ogg;
        // The packet copies are zeroed in finally whether encoding succeeds or not. The list keeps
        // its size, so the log below still reports the count.
        try { ogg = VoiceText.toOggOpus(packets, VoiceText.samplesPerPacket(packets)); }
        catch (RuntimeException e) { wipe(packets); Arrays.fill(stream, (byte) 0); sendReply(id, "请再说一遍，我重新处理语音帧。", raw); onFailure.accept("VOICE_OGG"); return; }
        finally { wipe(packets); Arrays.fill(stream, (byte) 0); }
        MacIds.line(context, "VOICE_CAPTURE end=" + stopped + " chunks=" + chunks
                + " opusPackets=" + packets.size() + " ogg=" + ogg.length
                + " audioCommands=" + commands + " probe=" + probe
                + " speechSeen=" + heardSpeech + " gen=" + finishGeneration);

        // The full turn runs on the API worker as a VoiceTurnTask of class 0, carrying the Ogg
        // bytes, reply id and finish generation. If it is rejected, the audio is zeroed, and the
        // user is told only when this turn is still current.
        try {
            Executor api = apiWorker;
            VoiceTurnTask request = new VoiceTurnTask((byte) 0);
            request.controller = this;
            request.settingsOrTranscript = settings;
            request.audioOrCommand = ogg;
            request.reply = id;
            request.raw = raw;
            request.turnGeneration = finishGeneration;
            api.execute(request);
        } catch (RuntimeException e) { Arrays.fill(ogg, (byte) 0); MacIds.line(context, "VOICE_API worker-rejected"); if (isCurrent(finishGeneration)) { sendReply(id, "语音助手正在恢复，请稍后再试。", raw); onFailure.accept("VOICE_API_WORKER_REJECTED"); } }
    }

    /**
     * Queues a BandLiveDeferredTask of class 1 for this reply 120 ms later on the worker. Returns
     * false when the worker refuses it, as it does once close has shut it down.
     */
    public final boolean scheduleFinish(int reply) {
        try {
            BandLiveDeferredTask finish = new BandLiveDeferredTask((byte) 1);
            finish.target = this;
            finish.number = reply;
            worker.schedule(finish, 120, TimeUnit.MILLISECONDS);
            return true;
        } catch (RuntimeException e) {
            MacIds.line(context, "VOICE_FINISH rejected session=" + reply);
            return false;
        }
    }
    /**
     * With attachAudio, the speech message goes before the toast and a CONTINUE follows; without
     * it, a delayed finish is scheduled instead. A failed toast send returns false with neither
     * follow-up, while a failed speech send is ignored.
     */
    public final boolean sendReply(int reply, String text, boolean attachAudio) {
        if (attachAudio) send(reply, VoiceText.tts(text, reply)); // audio before transcript
        if (!send(reply, VoiceText.toast(text, reply))) return false;
        if (!attachAudio) return scheduleFinish(reply);
        ByteArrayOutputStream down = new ByteArrayOutputStream();
        VoiceText.fieldVarint(down, 1, 4); // CONTINUE
        VoiceText.fieldVarint(down, 13, reply);
        return send(reply, VoiceText.wrapper(List.of(down.toByteArray())));
    }

    public final boolean send(int reply, byte[] avsBytes) {
        // Only the closed check holds the lock; the send itself runs outside it.
        synchronized (this) { if (closed) return false; }
        boolean sent = replySink.send(avsBytes);
        MacIds.line(context, "VOICE_AIVS send bytes=" + avsBytes.length + " session=" + reply + " ok=" + sent);
        return sent;
    }
    /**
     * Callers hold the controller's monitor. Zeroes pending and packet bytes before dropping them,
     * clears the per-turn counters, settings and speechSeen, and cancels the idle timer. It leaves
     * generation, sessionActive and finalizing for the caller to set.
     */
    public final void resetCaptureLocked() {
        captured.reset();
        Arrays.fill(packetSplitter.pending, (byte) 0);
        packetSplitter.pendingBytes = 0;
        packetSplitter.logInvalidTotal();
        wipe(opusPackets); opusPackets.clear();
        packets = 0; audioCommands = 0; captureStartedAt = 0; firstChunkProbe = "";
        sessionSettings = null;
        speechSeen = false;
        if (idleFinish != null) { idleFinish.cancel(false); idleFinish = null; }
    }

    public final synchronized void resetTransport() {
        // Also clears the duplicate filter and the parser's malformed state, so a transport that
        // restarts its sequence numbers is not dropped as repeats.
        generation++;
        desyncCount = 0;
        sessionActive = false;
        finalizing = false;
        if (idleFinish != null) idleFinish.cancel(false);
        resetCaptureLocked();
        parser.malformed = null;
        lastSequence = -1;
        lastPayloadLength = 0;
        lastPayloadHash = 0;
    }

    /**
     * Runs a recognized watch command as a VoiceTurnTask of class 1 on the command worker, keeping
     * the turn's generation so the task can check isCurrent. On rejection, the user gets a reply
     * only if the turn is still current.
     */
    public final void dispatchWatchCommand(int reply, boolean raw, String transcript,
                                           long turnGeneration, WatchCommand command) {
        try {
            VoiceTurnTask task = new VoiceTurnTask((byte) 1);
            task.controller = this;
            task.reply = reply;
            task.raw = raw;
            task.settingsOrTranscript = transcript;
            task.turnGeneration = turnGeneration;
            task.audioOrCommand = command;
            commandWorker.execute(task);
        } catch (RuntimeException e) {
            MacIds.line(context, "VOICE_WATCH worker-rejected");
            if (isCurrent(turnGeneration)) {
                sendReply(reply, "手环指令发送中断，请确认手环已连接后再试一次。", raw);
                onFailure.accept("VOICE_WATCH_WORKER_REJECTED");
            }
        }
    }

    public final String compactReply(int reply, String text, boolean raw) {
        // Caps the reply at 300 first, then fits it to the link's payload limit below.
        String compact = VoiceText.compact(text, 300);
        SppDiagnosticClient spp = ((BandLiveService) replySink.block).client;
        int limit;
        // A byte limit applies only when the service's SPP client exists, is open, uses framing 0
        // and has live commands; otherwise limit is 0 and the 300 cap is all.
        if (spp == null || spp.framing != 0 || spp.liveCommands == null || spp.closed) {
            limit = 0;
        } else {
            limit = Math.max(0, spp.peerPayloadLimit - 2);
        }
        if (limit <= 0) return compact;

        // Drops one code point per pass until the larger of the toast encoding and, when raw, the
        // speech encoding fits. For example, peerPayloadLimit 120 gives limit 118, and a reply
        // encoding to 125 bytes shrinks until it encodes to 118 or fewer. A single code point that
        // still does not fit yields an empty string.
        while (!compact.isEmpty()) {
            int bytes = VoiceText.toast(compact, reply).length;
            if (raw) bytes = Math.max(bytes, VoiceText.tts(compact, reply).length);
            if (bytes <= limit) return compact;
            int length = compact.codePointCount(0, compact.length());
            if (length <= 1) return "";
            compact = VoiceText.compact(compact, length - 1);
        }
        return compact;
    }

    public final void publishAnswer(String transcript, String reply,
                                    VoiceConversationHistory$Kind kind) {
        // A failed history write is only logged; the answer still reaches onAnswer.
        try {
            history.append(new VoiceConversationHistory.Entry(
                    System.currentTimeMillis(), transcript, reply, kind));
        } catch (RuntimeException e) {
            MacIds.line(context, "VOICE_HISTORY write-failed");
        }
        onAnswer.accept(new OpenAiVoiceClient.Answer(transcript, reply, kind.name()));
    }

    /**
     * Zeroes each array in place but leaves the list's size unchanged.
     */
    public static void wipe(ArrayList<byte[]> packets) {
        for (byte[] packet : packets) Arrays.fill(packet, (byte) 0);
    }
    /**
     * Deep-copies the arrays from requestedStart on, treating a negative start as 0. For example,
     * 5 packets from start 2 gives copies of the last 3, and a start at or past the end gives an
     * empty list.
     */
    public static ArrayList<byte[]> clonePackets(ArrayList<byte[]> source, int requestedStart) {
        int start = Math.max(0, requestedStart);
        ArrayList<byte[]> copy = new ArrayList<>(Math.max(0, source.size() - start));

        for (int i = start; i < source.size(); ++i) copy.add(source.get(i).clone());
        return copy;
    }

    /** Finishes on silence after 2.5 s, but never past 30 s from the capture start. */
    public final void scheduleIdleLocked() {
        // Callers hold the monitor. The delay is the smaller of 2500 ms and the time left before
        // 30000 ms: at 10 s elapsed it is 2500, at 29 s it is 1000, and past 30 s it is 0, so the
        // timer fires at once.
        if (idleFinish != null) idleFinish.cancel(false);
        long elapsed = clock.getAsLong() - captureStartedAt;
        long remaining = Math.max(0, 30000L - elapsed);
        SpeechEndpointTask idle = new SpeechEndpointTask((byte) 1);
        idle.controller = this;
        idleFinish = worker.schedule(idle, Math.min(2500L, remaining), TimeUnit.MILLISECONDS);
    }

    public final boolean isCurrent(long requested) {
        // Queued tasks use this to check that no later start, finish, abort, reset or close has
        // happened since they were created.
        synchronized (this) { return !closed && generation == requested; }
    }

    /**
     * Drops the turn without sending anything to the band; the generation bump makes any queued
     * tasks for it stale.
     */
    public final synchronized void abort(String reason) {
        if (idleFinish != null) idleFinish.cancel(false);
        idleFinish = null;
        generation++;
        sessionActive = false;
        finalizing = false;
        resetCaptureLocked();
        voiceActivity.reset();
        MacIds.line(context, "VOICE_SESSION abort=".concat(reason));
    }

    @Override
    public final synchronized void close() {
        // closed is never set back. onAivs, send and isCurrent check it, and shutdownNow below
        // interrupts running tasks and discards queued ones.
        closed = true;
        generation++;
        sessionActive = false;
        finalizing = false;
        if (idleFinish != null) idleFinish.cancel(false);
        captured.reset();
        Arrays.fill(packetSplitter.pending, (byte) 0);
        packetSplitter.pendingBytes = 0;
        packetSplitter.logInvalidTotal();
        voiceActivity.close();
        wipe(opusPackets);opusPackets.clear();
        lastPayloadLength = 0;
        lastPayloadHash = 0;
        sessionSettings = null;
        parser.malformed = null;
        worker.shutdownNow(); apiWorker.shutdownNow(); commandWorker.shutdownNow(); loggedFrameGroups.clear();
    }

}
