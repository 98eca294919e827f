/*
 * Detects the start and end of speech in a stream of Opus packets. Callers push packets with
 * offer, and a single background worker decodes them to 48 kHz mono PCM, computes each frame's RMS
 * level, advances a shared speech state and fires the start or end callback. The packet queue, the
 * closed and reset flags and the speech state are shared between caller threads and the worker
 * under one lock, while the counters and metrics are touched only by the worker. reset clears the
 * speech state and asks the worker to rebuild its decoder, close stops the worker, and every
 * packet buffer is zeroed once it is decoded or discarded.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import android.content.Context;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

public final class OpusVoiceActivityDetector implements AutoCloseable {

    private static final int SAMPLE_RATE_HZ = 48_000;
    private static final int CHANNELS = 1;
    /**
     * feed returns false after this many failed decodes in a row, which stops the decoder until a
     * reset.
     */
    private static final int MAX_CONSECUTIVE_DECODE_FAILURES = 100;
    private static final int METRICS_LOG_INTERVAL_FRAMES = 250;
    /**
     * START_FRAMES and SILENCE_FRAMES are compared with accumulated milliseconds, not frame
     * counts. With 20 ms frames, 9 voiced frames reach 180 and 90 silent frames reach 1800.
     */
    private static final int START_FRAMES = 180;
    private static final int SILENCE_FRAMES = 1_800;
    /**
     * A stopped decoder is revived only on reset, and at most this many times over the detector's
     * life.
     */
    private static final int MAX_DECODER_RETRIES = 3;
    /**
     * Frames whose RMS is at least this value count as voiced. RMS_DETAIL_MARGIN widens it to the
     * 160 to 240 band that is tallied as near-threshold.
     */
    private static final double RMS_THRESHOLD = 200.0d;
    private static final double RMS_DETAIL_MARGIN = 40.0d;

    public Context context;
    public SpeechEndpointTask onSpeechStart;
    public SpeechEndpointTask onSpeechEnd;

    /**
     * Holds pending packets and is guarded by lock. offer, reset and close all notify on lock so
     * that the waiting worker wakes.
     */
    public ArrayDeque<byte[]> packets;
    public Object lock;
    // Speech state: mPosition = voiced ms, mCoordinate = silent ms,
    // mLayoutFromEnd = speech started, mValid = speech ended.
    public OpusVoiceActivityDetector$SpeechState state;

    /**
     * Decode output buffer of 5760 samples, used only on the worker thread.
     */
    public short[] pcm;
    public ExecutorService decoder;
    public boolean closed;
    /**
     * Set by reset and consumed by the worker, which then drops its decoder and clears the
     * counters on its own thread.
     */
    public boolean resetRequested;
    public long decodeFailures;
    public int consecutiveDecodeFailures;
    public long decodedFrames;
    public long nextMetricsFrame;
    public double rmsMin;
    public double rmsMax;
    public int nearThresholdFrames;
    public boolean frameMismatchLogged;

    public OpusVoiceActivityDetector(Context context, SpeechEndpointTask onSpeechStart,
                                     SpeechEndpointTask onSpeechEnd) {
        this.context = context;
        this.onSpeechStart = onSpeechStart;
        this.onSpeechEnd = onSpeechEnd;
        packets = new ArrayDeque<>();
        lock = new Object();
        state = new OpusVoiceActivityDetector$SpeechState();
        pcm = new short[5760];
        nextMetricsFrame = METRICS_LOG_INTERVAL_FRAMES;
        rmsMin = Double.MAX_VALUE;
        // A single named worker thread runs decodeLoop for the detector's whole life, and
        // shutdownNow in close interrupts it.
        decoder = Executors.newSingleThreadExecutor(task -> new Thread(task, "voice-vad"));
        decoder.execute(this::decodeLoop);
    }

    /** Queues one Opus packet for the worker; the detector owns it and zeroes it once used. */
    public final void offer(byte[] packet) {
        synchronized (lock) {
            // After close the packet is zeroed at once instead of being queued, so the detector
            // still ends up owning it.
            if (closed) {
                wipe(packet);
                return;
            }
            packets.addLast(packet);
            lock.notifyAll();
        }
    }

    /**
     * Worker body. Each pass waits for a packet, a reset or close, then rebuilds state, discards
     * input while stopped, or decodes. stopDecoder and retryCount are local, so the stopped state
     * lasts until a reset and the retry budget covers the detector's whole life.
     */
    public final void decodeLoop() {
        OpusDecoder decoderState = null;
        boolean stopDecoder = false;
        int retryCount = 0;
        try {
            while (true) {
                byte[] packet;
                boolean shouldReset;
                synchronized (lock) {
                    // Waits until there is work. An interrupt, such as the one from close, ends
                    // the worker.
                    while (!closed && !resetRequested && packets.isEmpty()) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ignored) {
                            return;
                        }
                    }
                    if (closed) {
                        return;
                    }
                    // A pending reset takes priority over queued packets. reset has already
                    // emptied the queue, so no packet is taken on that pass.
                    shouldReset = resetRequested;
                    resetRequested = false;
                    packet = shouldReset ? null : packets.removeFirst();
                }

                if (shouldReset) {
                    releaseDecoder(decoderState);
                    decoderState = null;
                    decodedFrames = 0L;
                    decodeFailures = 0L;
                    consecutiveDecodeFailures = 0;
                    nextMetricsFrame = METRICS_LOG_INTERVAL_FRAMES;
                    rmsMin = Double.MAX_VALUE;
                    rmsMax = 0.0d;
                    nearThresholdFrames = 0;
                    frameMismatchLogged = false;
                    // A decoder stopped by failures or by a failed create may resume only here, up
                    // to MAX_DECODER_RETRIES times. After the third retry, resets no longer clear
                    // stopDecoder.
                    if (stopDecoder && retryCount < MAX_DECODER_RETRIES) {
                        stopDecoder = false;
                        retryCount++;
                        MacIds.line(context, "VOICE_VAD retry attempt=" + retryCount);
                    }
                    wipe(packet);
                    continue;
                }

                // While stopped, each incoming packet and anything still queued is zeroed and
                // dropped. The worker then waits up to one second per pass instead of spinning.
                if (stopDecoder) {
                    wipe(packet);
                    synchronized (lock) {
                        while (!packets.isEmpty()) {
                            wipe(packets.removeFirst());
                        }
                        if (!closed) {
                            try {
                                lock.wait(1_000L);
                            } catch (InterruptedException ignored) {
                                return;
                            }
                        }
                    }
                    continue;
                }

                // The decoder is created lazily on the first packet after start or reset. If
                // creation fails, the packet is dropped and the worker enters the stopped state.
                if (decoderState == null) {
                    decoderState = createDecoder();
                    if (decoderState == null) {
                        wipe(packet);
                        stopDecoder = true;
                        continue;
                    }
                }

                if (packet == null) {
                    continue;
                }
                // The packet is zeroed right after decoding, whether or not the decode succeeded.
                boolean keepDecoding = feed(decoderState, packet);
                wipe(packet);
                if (!keepDecoding) {
                    stopDecoder = true;
                    releaseDecoder(decoderState);
                    decoderState = null;
                    MacIds.line(context, "VOICE_VAD stopped decoder-state");
                }
            }
        } finally {
            // On any exit, including an interrupt, the decoder is reset and leftover queued
            // packets are zeroed.
            releaseDecoder(decoderState);
            synchronized (lock) {
                while (!packets.isEmpty()) {
                    wipe(packets.removeFirst());
                }
            }
        }
    }

    public static void wipe(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * Clears the speech state at once under the lock, so the next frame starts counting from zero.
     * Rebuilding the decoder is left to the worker through resetRequested.
     */
    public final void reset() {
        synchronized (lock) {
            if (closed) {
                return;
            }
            resetRequested = true;
            state.mPosition = 0;
            state.mCoordinate = 0;
            state.mLayoutFromEnd = false;
            state.mValid = false;
            while (!packets.isEmpty()) {
                wipe(packets.removeFirst());
            }
            lock.notifyAll();
        }
    }

    @Override
    public final void close() {
        synchronized (lock) {
            closed = true;
            while (!packets.isEmpty()) {
                wipe(packets.removeFirst());
            }
            lock.notifyAll();
        }
        // shutdownNow interrupts the worker if it is waiting, so decodeLoop returns through its
        // finally block.
        decoder.shutdownNow();
    }

    /**
     * Decodes one packet into pcm, classifies it as voiced or silent and updates the speech state.
     * It returns false only when consecutive failures reach the limit, which makes decodeLoop stop
     * the decoder.
     */
    public final boolean feed(OpusDecoder decoder, byte[] packet) {
        try {
            int endOfSpeech = 0;
            int samples = decoder.decode(packet, 0, packet.length, pcm, 0, Math.min(pcm.length, 5760), false);
            // A decode that yields no samples is ignored. It changes neither the speech state nor
            // the consecutive-failure count.
            if (samples <= 0) {
                return true;
            }
            checkFrameLength(samples);
            consecutiveDecodeFailures = 0;
            // RMS is the square root of the mean squared sample. For example, samples 300 and -100
            // give sqrt((90000 + 10000) / 2), about 224, which is above the 200 threshold.
            double rms = 0.0d;
            short[] samplesToConvert = pcm;
            if (samplesToConvert != null && samples > 0) {
                int count = Math.min(samplesToConvert.length, samples);
                double sum = 0.0d;
                for (int index = 0; index < count; index++) {
                    double value = samplesToConvert[index];
                    sum += value * value;
                }
                if (count != 0) {
                    rms = Math.sqrt(sum / count);
                }
            }
            // Frame duration in milliseconds, at least 1. For example, 960 samples give round(960
            // * 1000 / 48000) = 20 ms.
            int durationMs = Math.max(1, Math.round(samples * 1000.0f / SAMPLE_RATE_HZ));
            boolean active = rms >= RMS_THRESHOLD;
            long frames;
            synchronized (lock) {
                // Once mValid is set, the state is frozen and no callback fires again until reset
                // clears it.
                if (!state.mValid) {
                    int elapsed = Math.max(1, durationMs);
                    if (active) {
                        state.mPosition += elapsed;
                        state.mCoordinate = 0;
                        // The start event fires once, when accumulated voiced time first reaches
                        // START_FRAMES. Any voiced frame clears the silence count.
                        if (!state.mLayoutFromEnd && state.mPosition >= START_FRAMES) {
                            state.mLayoutFromEnd = true;
                            endOfSpeech = 2;
                        } else {
                            endOfSpeech = 1;
                        }
                    } else {
                        state.mCoordinate += elapsed;
                        if (state.mLayoutFromEnd) {
                            if (state.mCoordinate >= SILENCE_FRAMES) {
                                state.mValid = true;
                                endOfSpeech = 3;
                            } else {
                                endOfSpeech = 1;
                            }
                        } else {
                            // Before speech has started, 500 ms of silence (25 frames of 20 ms)
                            // discards partial voiced time, so voiced frames separated by long
                            // silence do not add up to a start.
                            if (state.mCoordinate >= 500) {
                                state.mPosition = 0;
                                state.mCoordinate = 0;
                            }
                            endOfSpeech = 1;
                        }
                    }
                }
                frames = state.mPosition;
            }
            recordMetrics(rms);
            // Callbacks run on the worker thread after the lock is released, so a slow callback
            // delays decoding but does not block offer or reset.
            if (endOfSpeech == 2) {
                MacIds.line(context, "VOICE_VAD start voicedMs=" + frames);
                runCallback(onSpeechStart, "start");
                return true;
            }
            if (endOfSpeech == 3) {
                MacIds.line(context, "VOICE_VAD end=silence nearThreshold=" + nearThresholdFrames
                        + " rmsThreshold=" + Math.round(RMS_THRESHOLD));
                nearThresholdFrames = 0;
                runCallback(onSpeechEnd, "end");
                return true;
            }
        } catch (OpusException | RuntimeException error) {
            decodeFailures++;
            consecutiveDecodeFailures++;
            // Logs the first failure and every hundredth one after it, counted over the total
            // since the last reset.
            if (decodeFailures == 1L || decodeFailures % 100L == 0L) {
                MacIds.line(context, "VOICE_VAD decode-failed packet=" + decodeFailures
                        + " consecutive=" + consecutiveDecodeFailures + " type=" + error.getClass().getSimpleName());
            }
            if (consecutiveDecodeFailures >= MAX_CONSECUTIVE_DECODE_FAILURES) {
                MacIds.line(context, "VOICE_VAD decode-failed limit=" + consecutiveDecodeFailures + " total=" + decodeFailures);
                return false;
            }
        }
        return true;
    }

    /**
     * Logs once per decoder life when a frame falls outside 960 ± 48 samples, that is 912 to 1008,
     * where 960 samples is 20 ms at 48 kHz. frameMismatchLogged is cleared only on reset.
     */
    public final void checkFrameLength(int samples) {
        if (frameMismatchLogged) {
            return;
        }
        int expectedSamples = 960;
        int tolerance = 48;
        if (Math.abs(samples - expectedSamples) > tolerance) {
            frameMismatchLogged = true;
            MacIds.line(context, "VOICE_FRAME_MISMATCH samples=" + samples
                    + " expected=" + expectedSamples);
        }
    }

    /**
     * Returns null instead of throwing when the decoder cannot be built, and decodeLoop treats
     * that as a stop.
     */
    public final OpusDecoder createDecoder() {
        OpusDecoder next = null;
        try {
            next = new OpusDecoder(SAMPLE_RATE_HZ, CHANNELS);
            MacIds.line(context, "VOICE_VAD ready rate=" + SAMPLE_RATE_HZ
                    + " channels=" + CHANNELS + " decoder=concentus");
            return next;
        } catch (Exception error) {
            MacIds.line(context, "VOICE_VAD unavailable " + error.getClass().getSimpleName()
                    + " " + error.getMessage());
            releaseDecoder(next);
            return null;
        }
    }

    /**
     * Resets the decoder state and swallows runtime failures, so the cleanup in finally cannot
     * throw.
     */
    public static void releaseDecoder(OpusDecoder decoderState) {
        if (decoderState == null) {
            return;
        }
        try {
            decoderState.resetState();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Runs on the worker after each decoded frame. The while loop logs one summary per 250 decoded
     * frames and moves nextMetricsFrame forward by the same step.
     */
    public final void recordMetrics(double rms) {
        decodedFrames++;
        rmsMin = Math.min(rmsMin, rms);
        rmsMax = Math.max(rmsMax, rms);
        if (Math.abs(rms - RMS_THRESHOLD) <= RMS_DETAIL_MARGIN) {
            nearThresholdFrames++;
        }
        while (decodedFrames >= nextMetricsFrame) {
            MacIds.line(context, "VOICE_VAD pcm frames=" + decodedFrames
                    + " rate=" + SAMPLE_RATE_HZ
                    + " channels=" + CHANNELS
                    + " rmsMin=" + Math.round(rmsMin)
                    + " rmsMax=" + Math.round(rmsMax)
                    + " rmsThreshold=" + Math.round(RMS_THRESHOLD)
                    + " decodeFailures=" + decodeFailures);
            nextMetricsFrame += METRICS_LOG_INTERVAL_FRAMES;
        }
    }

    /**
     * Runtime failures from a callback are logged and swallowed. Because the callbacks run inside
     * feed's try block, letting them escape would count them as decode failures.
     */
    public final void runCallback(Runnable action, String name) {
        try {
            action.run();
        } catch (RuntimeException error) {
            MacIds.line(context, "VOICE_VAD callback-failed " + name + " " + error.getClass().getSimpleName());
        }
    }
}
