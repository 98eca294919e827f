/*
 * Decodes Opus packets into 16-bit PCM by wrapping a Concentus decoder whose state is built by
 * hand. The constructor allocates the SILK, CELT and control structures, fixes the output at one
 * channel and 48000 Hz, then runs the library's SILK init and CELT resets. decode passes each
 * packet and the caller's buffer to opus_decode_native and turns negative return codes and
 * arithmetic faults into exceptions. close drops the decoder reference, and every decode after
 * that throws, so one instance serves one stream until it is closed.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import kotlin.math.MathKt$$ExternalSyntheticBUOutline0;

import org.concentus.BoxedValueInt;
import org.concentus.CNGState;
import org.concentus.CeltDecoder;
import org.concentus.CeltMode;
import org.concentus.DecControlState;
import org.concentus.OpusDecoder;
import org.concentus.OpusException;
import org.concentus.PLCStruct;
import org.concentus.PulseCache;
import org.concentus.SideInfoIndices;
import org.concentus.SilkChannelDecoder;
import org.concentus.SilkDecoder;
import org.concentus.SilkResamplerState;
import org.concentus.VQ;

public final class OpusPcmDecoder implements AutoCloseable {

    /**
     * Holds the assembled decoder. It is null once close has run, and decode checks this before
     * doing anything else.
     */
    public OpusDecoder decoder;

    // Builds a mono 48 kHz Opus decoder field by field.
    public OpusPcmDecoder() {
        OpusDecoder next = new OpusDecoder();
        DecControlState control = new DecControlState();
        control.nChannelsAPI = false;
        control.nChannelsInternal = 0;
        control.API_sampleRate = 0;
        control.internalSampleRate = 0;
        control.payloadSize_ms = 0;
        next.DecControl = control;
        SilkDecoder silk = new SilkDecoder();
        // Two SILK channel slots are allocated and the loop below fills each one, even though
        // output is configured for one channel.
        silk.channel_state = new SilkChannelDecoder[2];
        PulseCache stereo = new PulseCache(0);
        stereo.index = new short[2];
        stereo.bits = new short[2];
        stereo.caps = new short[2];
        silk.sStereo = stereo;
        silk.nChannelsAPI = false;
        silk.nChannelsInternal = 0;
        silk.prev_decode_only_middle = 0;
        for (int channelIndex = 0; channelIndex < 2; channelIndex++) {
            SilkChannelDecoder[] channels = silk.channel_state;
            SilkChannelDecoder channel = new SilkChannelDecoder();
            channel.prev_gain_Q16 = 0;
            // Each channel gets its own excitation, LPC, output, resampler, side-info,
            // comfort-noise and loss-concealment buffers. No array is shared between the two
            // slots.
            channel.exc_Q14 = new int[320];
            channel.sLPC_Q14_buf = new int[16];
            channel.outBuf = new short[480];
            channel.lagPrev = 0;
            channel.LastGainIndex = 0;
            channel.fs_kHz = 0;
            channel.fs_API_hz = 0;
            channel.nb_subfr = 0;
            channel.frame_length = 0;
            channel.subfr_length = 0;
            channel.ltp_mem_length = 0;
            channel.LPC_order = 0;
            channel.prevNLSF_Q15 = new short[16];
            channel.first_frame_after_reset = false;
            channel.nFramesDecoded = 0;
            channel.nFramesPerPacket = 0;
            channel.ec_prevSignalType = 0;
            channel.ec_prevLagIndex = 0;
            channel.VAD_flags = new int[3];
            channel.LBRR_flag = 0;
            channel.LBRR_flags = new int[3];
            SilkResamplerState resampler = new SilkResamplerState();
            resampler.sIIR = new int[6];
            resampler.sFIR_i32 = new int[36];
            resampler.sFIR_i16 = new short[36];
            resampler.delayBuf = new short[48];
            resampler.resampler_function = 0;
            resampler.batchSize = 0;
            resampler.invRatio_Q16 = 0;
            resampler.FIR_Order = 0;
            resampler.FIR_Fracs = 0;
            resampler.Fs_in_kHz = 0;
            resampler.Fs_out_kHz = 0;
            resampler.inputDelay = 0;
            resampler.Coefs = null;
            channel.resampler_state = resampler;
            channel.psNLSF_CB = null;
            SideInfoIndices indices = new SideInfoIndices();
            indices.GainsIndices = new byte[4];
            indices.LTPIndex = new byte[4];
            indices.NLSFIndices = new byte[17];
            indices.lagIndex = 0;
            indices.contourIndex = 0;
            indices.signalType = 0;
            indices.quantOffsetType = 0;
            indices.NLSFInterpCoef_Q2 = 0;
            indices.PERIndex = 0;
            indices.LTP_scaleIndex = 0;
            indices.Seed = 0;
            channel.indices = indices;
            CNGState cng = new CNGState();
            cng.CNG_exc_buf_Q14 = new int[320];
            cng.CNG_smth_NLSF_Q15 = new short[16];
            cng.CNG_synth_state = new int[16];
            cng.CNG_smth_Gain_Q16 = 0;
            cng.rand_seed = 0;
            cng.fs_kHz = 0;
            channel.sCNG = cng;
            channel.lossCnt = 0;
            channel.prevSignalType = 0;
            PLCStruct plc = new PLCStruct();
            plc.pitchL_Q8 = 0;
            plc.LTPCoef_Q14 = new short[5];
            plc.prevLPC_Q12 = new short[16];
            plc.last_frame_lost = false;
            plc.rand_seed = 0;
            plc.randScale_Q14 = 0;
            plc.conc_energy = 0;
            plc.conc_energy_shift = 0;
            plc.prevLTP_scale_Q14 = 0;
            plc.prevGain_Q16 = new int[2];
            plc.fs_kHz = 0;
            plc.nb_subfr = 0;
            plc.subfr_length = 0;
            channel.sPLC = plc;
            channels[channelIndex] = channel;
        }
        next.SilkDecoder = silk;
        // CELT state starts with no mode and with null history buffers. The mode and band range
        // are set only after the partial reset further down.
        CeltDecoder celt = new CeltDecoder();
        celt.mode = null;
        celt.channels = false;
        celt.stream_channels = 0;
        celt.downsample = 0;
        celt.start = 0;
        celt.end = 0;
        celt.rng = 0;
        celt.last_pitch_index = 0;
        celt.loss_count = 0;
        celt.postfilter_period = 0;
        celt.postfilter_period_old = 0;
        celt.postfilter_gain = 0;
        celt.postfilter_gain_old = 0;
        celt.postfilter_tapset = 0;
        celt.postfilter_tapset_old = 0;
        celt.preemph_memD = new int[2];
        celt.decode_mem = null;
        celt.lpc = null;
        celt.oldEBands = null;
        celt.oldLogE = null;
        celt.oldLogE2 = null;
        celt.backgroundLogE = null;
        next.Celt_Decoder = celt;
        // decControl is the same object as control assigned above, so these writes repeat the
        // zeroing done there before the sample rate and channel flag are set.
        DecControlState decControl = next.DecControl;
        decControl.nChannelsInternal = 0;
        decControl.internalSampleRate = 0;
        decControl.payloadSize_ms = 0;
        next.bandwidth = 1;
        next.mode = 1;
        next.prev_mode = 1;
        next.frame_size = 0;
        next.prev_redundancy = 0;
        next.channels = true;
        next.stream_channels = 1;
        next.Fs = 48000;
        decControl.API_sampleRate = 48000;
        decControl.nChannelsAPI = true;
        // Runs after Fs, API_sampleRate and the channel flags are set, so the SILK init sees the
        // final configuration.
        VQ.silk_InitDecoder(silk);
        CeltMode celtMode = CeltMode.mode48000_960_120;
        // The CELT fields are cleared again and PartialReset runs before the mode is attached.
        // ResetState then runs with the mode in place, so this order must hold if the block is
        // edited.
        celt.mode = null;
        celt.channels = false;
        celt.stream_channels = 0;
        celt.downsample = 0;
        celt.start = 0;
        celt.end = 0;
        celt.PartialReset();
        celt.mode = celtMode;
        celt.channels = true;
        celt.stream_channels = 1;
        celt.downsample = 1;
        celt.start = 0;
        // The band range covers band 0 up to the mode's effEBands, which is every effective band
        // of the chosen mode.
        celt.end = celtMode.effEBands;
        celt.loss_count = 0;
        celt.ResetState();
        celt.downsample = 1;
        next.prev_mode = 1;
        next.frame_size = 120;
        decoder = next;
    }

    /**
     * Decodes one packet into pcm and returns the sample count that opus_decode_native reports.
     * pcm is both the output buffer and the limit on frame size.
     */
    public final int decode(byte[] packet, short[] pcm) throws OpusException {
        OpusDecoder current = decoder;
        if (current == null) {
            throw new OpusException("decoder-closed", 1);
        }
        int length = packet.length;
        // The frame size is the pcm length capped at 5760. For example, a 960-element buffer
        // allows 960 samples, and a 10000-element buffer allows 5760.
        int frameSize = Math.min(pcm.length, 5760);
        // An empty pcm array never reaches the native decoder, and the method returns 0 instead.
        if (frameSize <= 0) {
            MathKt$$ExternalSyntheticBUOutline0.m("Frame size must be <= 0");
            return 0;
        }
        try {
            // The BoxedValueInt is a fresh out-parameter whose value is discarded.
            int result = current.opus_decode_native(packet, length, pcm, frameSize, new BoxedValueInt(0));
            if (result < 0) {
                // A return of -1 becomes an IllegalArgumentException, so callers that catch only
                // OpusException will not see bad-argument failures. Any other negative code is
                // wrapped with its value.
                if (result == -1) {
                    throw new IllegalArgumentException("OPUS_BAD_ARG while decoding");
                }
                throw new OpusException("An error occurred during decoding", result);
            }
            return result;
        } catch (ArithmeticException error) {
            throw new OpusException("Internal error during decoding: " + error.getMessage(), 1);
        }
    }

    @Override
    public final void close() {
        // Only clears the reference. Calling close twice is harmless, and any later decode throws
        // decoder-closed.
        decoder = null;
    }
}
