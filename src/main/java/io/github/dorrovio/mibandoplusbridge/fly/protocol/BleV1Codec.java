package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import com.google.protobuf.ByteString;

import io.github.dorrovio.mibandoplusbridge.fly.voice.VoiceText;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$DataUpload;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$DataUpload$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$DataUploadRequest;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$DataUploadRequest$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Music;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Music$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$MusicInfo;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$MusicInfo$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$PhoneSilentMode;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$PhoneSilentMode$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$PhoneSilentModeSet;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$PhoneSilentModeSet$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$PhoneZenRule;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$System;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$System$Builder;

/** Frame and payload builders for the band's commands, the members its callers use. */
public final class BleV1Codec {
    /**
     * The band's weather condition code for an OHealth weather code: 0-33 are the same list, fogs (49, 57, 58)
     * are 32, hazes (53-56) 18, rain (301) 7, snow (302) 33; any other code is 99 (unknown).
     */
    public static int fromOHealth(int code) {
        if (code >= 0 && code <= 33) return code;
        switch (code) {
            case 49: case 57: case 58: return 32;
            case 53: case 54: case 55: case 56: return 18;
            case 301: return 7;
            case 302: return 33;
            default: return 99;
        }
    }

    private BleV1Codec() {
    }

    /** A new enabled alarm (17/1) at hour:minute, daily (repeat mode 1) or once (0). */
    public static XiaomiProto$Command createAlarm(boolean daily, int hour, int minute) {
        byte[] time = message(1, hour, 2, minute);
        return XiaomiProto$Command.parseFrom(message(1, 17, 2, 1,
                19, message(2, message(1, time, 2, 1, 3, daily ? 1 : 0))));
    }

    /** The band's DND state (2/15): on or off. */
    public static XiaomiProto$Command state(boolean enabled) {
        return XiaomiProto$Command.parseFrom(message(1, 2, 2, 15, 4, message(11, message(1, enabled ? 1 : 0))));
    }

    /** The phone's zen rules for the band (2/110): its manual rule, on or off since activatedAt. */
    public static XiaomiProto$Command phoneRules(int activatedAt, boolean enabled) {
        byte[] rule = message(1, "manual", 2, 1, 3, enabled ? 1 : 0, 4, activatedAt);
        return XiaomiProto$Command.parseFrom(message(1, 2, 2, 110, 4, message(71, message(1, rule))));
    }

    /** A rule's activation time: epoch seconds. */
    public static int activatedAt(long epochMillis) {
        return (int) (epochMillis / 1000L);
    }

    /** Protobuf bytes of (field, value) pairs: an int as a varint, a String or bytes length-delimited. */
    private static byte[] message(Object... fields) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            int field = (Integer) fields[i];
            Object value = fields[i + 1];
            if (value instanceof Integer number) VoiceText.fieldVarint(out, field, number);
            else if (value instanceof String text) VoiceText.fieldBytes(field, out, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            else VoiceText.fieldBytes(field, out, (byte[]) value);
        }
        return out.toByteArray();
    }

    /** A stream volume as the band's percent, 0 when the stream has no range. */
    public static int percent(int volume, int maximum) {
        return maximum <= 0 ? 0 : Math.max(0, Math.min(100, Math.round(volume * 100f / maximum)));
    }

    /** The music state (18/1) for no track playing, with the volume percent. */
    public static XiaomiProto$Command nothing(int percent) {
        XiaomiProto$MusicInfo$Builder info = XiaomiProto$MusicInfo.newBuilder();
        XiaomiProto$MusicInfo infoValue = (XiaomiProto$MusicInfo) info.copyOnWriteInstance();
        infoValue.setState$1(0);
        infoValue.setVolume$1(percent);
        XiaomiProto$Music$Builder music = XiaomiProto$Music.newBuilder();
        ((XiaomiProto$Music) music.copyOnWriteInstance()).setMusicInfo((XiaomiProto$MusicInfo) info.build());
        XiaomiProto$Command$Builder command = command(18, 1);
        command.setMusic(music);
        return (XiaomiProto$Command) command.build();
    }

    /** The music state (18/1): state (1 playing, 2 paused), volume percent, track, position and duration. */
    public static XiaomiProto$Command music(int state, int percent, String track, String artist, int position,
            int duration) {
        XiaomiProto$MusicInfo$Builder info = XiaomiProto$MusicInfo.newBuilder();
        XiaomiProto$MusicInfo infoValue = (XiaomiProto$MusicInfo) info.copyOnWriteInstance();
        infoValue.setState$1(state);
        infoValue.setVolume$1(percent);
        if (track != null) infoValue.setTrack$1(track);
        if (artist != null) infoValue.setArtist$1(artist);
        infoValue.setPosition(position);
        infoValue.setDuration(duration);
        XiaomiProto$Music$Builder music = XiaomiProto$Music.newBuilder();
        ((XiaomiProto$Music) music.copyOnWriteInstance()).setMusicInfo((XiaomiProto$MusicInfo) info.build());
        XiaomiProto$Command$Builder command = command(18, 1);
        command.setMusic(music);
        return (XiaomiProto$Command) command.build();
    }

    /** The phone's silent mode for the band (2/44), its answer to the band's 2/43 query. */
    public static XiaomiProto$Command phoneSilent(boolean silent) {
        XiaomiProto$PhoneSilentMode$Builder mode = XiaomiProto$PhoneSilentMode.newBuilder();
        ((XiaomiProto$PhoneSilentMode) mode.copyOnWriteInstance()).setSilent(silent);
        XiaomiProto$PhoneSilentModeSet$Builder set = XiaomiProto$PhoneSilentModeSet.newBuilder();
        ((XiaomiProto$PhoneSilentModeSet) set.copyOnWriteInstance())
                .setPhoneSilentMode((XiaomiProto$PhoneSilentMode) mode.build());
        XiaomiProto$System$Builder system = XiaomiProto$System.newBuilder();
        ((XiaomiProto$System) system.copyOnWriteInstance())
                .setPhoneSilentModeSet((XiaomiProto$PhoneSilentModeSet) set.build());
        XiaomiProto$Command$Builder command = command(2, 44);
        command.setSystem(system);
        return (XiaomiProto$Command) command.build();
    }

    /**
     * The band's manual DND state from the zen rules it reports: the first manual rule's state, 1
     * meaning on. Null when the command lists no manual rule.
     */
    public static Boolean manualState(XiaomiProto$Command command) {
        if (!command.hasSystem() || !command.getSystem().hasPhoneZenRules()) return null;
        for (XiaomiProto$PhoneZenRule rule : command.getSystem().getPhoneZenRules().getRuleList()) {
            if (rule.getManual()) return rule.getState() == 1;
        }
        return null;
    }

    /**
     * An icon for the band's data upload: width x height pixels, ARGB_8888 as R, G, B, A bytes for
     * format 0, RGB565 little-endian for any other format.
     */
    public static byte[] encode(int width, int height, int format, int[] argb) {
        int count = width * height;
        if (argb.length < count) throw new IllegalArgumentException("ICON_PIXELS_SHORT");
        byte[] out = new byte[count * (format == 0 ? 4 : 2)];
        for (int i = 0, o = 0; i < count; i++) {
            int p = argb[i];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            if (format == 0) {
                out[o++] = (byte) r;
                out[o++] = (byte) g;
                out[o++] = (byte) b;
                out[o++] = (byte) (p >>> 24);
            } else {
                int rgb565 = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                out[o++] = (byte) rgb565;
                out[o++] = (byte) (rgb565 >> 8);
            }
        }
        return out;
    }

    /** The data-upload request (22/0) announcing an icon upload: type 50, its MD5 and size. */
    public static XiaomiProto$Command request(byte[] upload) {
        byte[] md5;
        try {
            md5 = MessageDigest.getInstance("MD5").digest(upload);
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
        XiaomiProto$DataUploadRequest$Builder request = XiaomiProto$DataUploadRequest.newBuilder();
        XiaomiProto$DataUploadRequest value = (XiaomiProto$DataUploadRequest) request.copyOnWriteInstance();
        value.setType$1();
        value.setMd5Sum(ByteString.copyFrom(md5));
        value.setSize(upload.length);
        XiaomiProto$DataUpload$Builder dataUpload = XiaomiProto$DataUpload.newBuilder();
        ((XiaomiProto$DataUpload) dataUpload.copyOnWriteInstance())
                .setDataUploadRequest((XiaomiProto$DataUploadRequest) request.build());
        XiaomiProto$Command$Builder command = command(22, 0);
        command.setDataUpload(dataUpload);
        return (XiaomiProto$Command) command.build();
    }

    private static XiaomiProto$Command$Builder command(int type, int subtype) {
        XiaomiProto$Command$Builder command = XiaomiProto$Command.newBuilder();
        command.setType(type);
        command.setSubtype(subtype);
        return command;
    }

    /** One SPP V2 DATA frame: channel (1 proto, 2 mass, 5 activity), opcode (1 plain, 2 encrypted), payload. */
    public static byte[] dataFrame(int seq, byte[] payload, int channel, int opcode) {
        byte[] data = new byte[payload.length + 2];
        data[0] = (byte) channel;
        data[1] = (byte) opcode;
        System.arraycopy(payload, 0, data, 2, payload.length);
        return SppV2Codec.encode(3, seq, false, data);
    }
}
