package standin;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.CCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Stand-in for the Xiaomi band, the Bluetooth SPP peer of the app's band link. It serves one link at
 * a time on a stream pair (the harness joins it to the phone's RFCOMM socket): the version answer
 * (1 or 2), V1 or V2 framing, the V2 session config and ACKs, the band's side of the auth, encrypted
 * commands both ways, a record of the commands it got, answers registered by (type, subtype),
 * pushed commands, mass packets, a record of the phone's data uploads, a link drop, and its weather
 * cities (10/5) with a weather request (10/3) on the phone's first command after auth.
 */
public final class StandInBand {
    /** What the band does when the phone sends a command of the (type, subtype) it is registered for. */
    public interface Answer {
        void answer(StandInBand band, XiaomiProto$Command command) throws Exception;
    }

    public final byte[] authKey;
    /** 1: V1 framing; 2: V2. */
    public final int version;
    /** The max packet the band offers in its V2 session config. */
    public volatile int maxPacket = 1024;
    /** Every command the phone sent after auth, decrypted, in order. */
    public final List<XiaomiProto$Command> received = new CopyOnWriteArrayList<>();
    /** Every proto-channel payload the phone sent after auth, decrypted (AIVS frames too). */
    public final List<byte[]> payloads = new CopyOnWriteArrayList<>();
    /** The payloads of the phone's data frames on other channels than proto (data uploads), in order. */
    public final List<byte[]> uploads = new CopyOnWriteArrayList<>();
    public final Map<Integer, Answer> answers = new ConcurrentHashMap<>();
    public volatile boolean authenticated;
    /** Links served so far. */
    public volatile int links;
    /** The band's weather cities, each a code and a name, in its answer to 10/5. */
    public final List<String[]> cities = new CopyOnWriteArrayList<>();
    /** Set at auth: the next command from the phone is answered with a weather request (10/3) first. */
    private volatile boolean askWeather;

    private final SecureRandom random = new SecureRandom();
    private final LinkedBlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
    private volatile boolean open;
    private volatile boolean v2;
    private int seq;
    private byte[] phoneNonce;
    private byte[] watchNonce;
    private byte[] toPhoneKey;
    private byte[] fromPhoneKey;
    private byte[] toPhoneNonce;
    private byte[] fromPhoneNonce;
    private OutputStream toPhone;
    private Thread reader;
    private Thread writer;

    public StandInBand(String authKeyHex, int version) {
        this.authKey = HexFormat.of().parseHex(authKeyHex);
        this.version = version;
        on(10, 5, (band, command) -> {
            byte[] locations = new byte[0];
            for (String[] city : cities) {
                locations = concat(locations, msg(1, msg(1, city[0], 2, city[1])));
            }
            band.push(msg(1, 10, 2, 5, 12, msg(4, locations)));
        });
    }

    /** Registers what the band does on the phone's (type, subtype). */
    public void on(int type, int subtype, Answer answer) {
        answers.put(type << 16 | subtype, answer);
    }

    /**
     * Answers the phone's device-log request (2/80) with 2/81 {@code reportDataResult {DEVICE_LOG,
     * status}}, then, for status 0, sends {@code content} named {@code name} in {@code parts} mass
     * packets.
     */
    public void serveDeviceLog(String name, byte[] content, int parts, int status) {
        on(2, 80, (band, command) -> {
            band.push(msg(1, 2, 2, 81, 4, msg(51, msg(1, 0, 2, status))));
            if (status == 0) {
                for (byte[] packet : massPackets(name, content, parts)) {
                    band.sendMass(packet);
                }
            }
        });
    }

    /** Starts serving a new link; the last one must have ended. */
    public void serve(InputStream fromPhone, OutputStream toPhone) {
        dropLink();
        synchronized (this) {
            this.toPhone = toPhone;
            outbox.clear();
            v2 = false;
            authenticated = false;
            toPhoneKey = null;
            open = true;
            int link = ++links;
            reader = new Thread(() -> readLoop(fromPhone, link), "stand-in-band-read");
            writer = new Thread(() -> writeLoop(toPhone, link), "stand-in-band-write");
        }
        reader.setDaemon(true);
        writer.setDaemon(true);
        reader.start();
        writer.start();
    }

    /** Ends the link from the band's side: the phone's reads end. */
    public void dropLink() {
        Thread writing;
        synchronized (this) {
            if (!open) {
                return;
            }
            open = false;
            writing = writer;
        }
        writing.interrupt();
        try {
            writing.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            toPhone.close();
        } catch (IOException ignored) {
        }
    }

    /** Pushes a command (its protobuf bytes) to the phone, encrypted. */
    public void push(byte[] command) {
        if (v2) {
            queueV2(3, data(1, 2, ctr(toPhoneKey, command)));
        } else {
            outbox.add(v1Frame(1, 1, ccm(true, toPhoneKey, concat(toPhoneNonce, new byte[8]), command)));
        }
    }

    /** Sends one packet on the mass channel. */
    public void sendMass(byte[] packet) {
        if (v2) {
            queueV2(3, data(2, 1, packet));
        } else {
            outbox.add(v1Frame(5, 0, packet));
        }
    }

    /** Sends one packet on the activity channel (V2 channel 5, V1 channel 3), encrypted like commands. */
    public void sendActivity(byte[] packet) {
        if (v2) {
            queueV2(3, data(5, 2, ctr(toPhoneKey, packet)));
        } else {
            outbox.add(v1Frame(3, 1, ccm(true, toPhoneKey, concat(toPhoneNonce, new byte[8]), packet)));
        }
    }

    /** Sends bytes as they are, framing and all. */
    public void writeRaw(byte[] bytes) {
        outbox.add(bytes);
    }

    /** The first command of (type, subtype) the phone sent, waiting up to millis for it. */
    public XiaomiProto$Command await(int type, int subtype, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        do {
            for (XiaomiProto$Command command : received) {
                if (command.getType() == type && command.getSubtype() == subtype) {
                    return command;
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    private boolean live(int link) {
        return open && links == link;
    }

    private void readLoop(InputStream fromPhone, int link) {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        while (live(link)) {
            int n;
            try {
                n = fromPhone.read(buffer);
            } catch (IOException e) {
                // A pipe reports "Write end dead" once the phone's last writing thread has ended; the
                // phone may write again from another thread.
                sleep();
                continue;
            }
            if (n < 0) {
                break;
            }
            pending.write(buffer, 0, n);
            byte[] bytes = pending.toByteArray();
            pending.reset();
            try {
                int used = v2 ? readV2(bytes) : readV1(bytes);
                pending.write(bytes, used, bytes.length - used);
            } catch (RuntimeException e) {
                System.err.println("stand-in band: frame dropped " + e);
            }
        }
    }

    private int readV1(byte[] b) {
        int at = 0;
        while (b.length - at >= 7) {
            int size = (b[at + 5] & 0xff) | (b[at + 6] & 0xff) << 8;
            if (b.length - at < 8 + size) {
                break;
            }
            int channel = b[at + 3] & 0xff;
            int serial = b[at + 8] & 0xff;
            int type = b[at + 9] & 0xff;
            byte[] payload = Arrays.copyOfRange(b, at + 10, at + 7 + size);
            at += 8 + size;
            if (channel == 0) {
                outbox.add(v1Frame(0, 0, new byte[] {(byte) version}));
                if (version >= 2) {
                    v2 = true;
                    return at;
                }
            } else if (type == 1) {
                int counter = (payload[0] & 0xff) | (payload[1] & 0xff) << 8;
                byte[] nonce = concat(fromPhoneNonce, new byte[4], new byte[] {(byte) counter, (byte) (counter >> 8), 0, 0});
                proto(ccm(false, fromPhoneKey, nonce, Arrays.copyOfRange(payload, 2, payload.length)));
            } else {
                proto(payload);
            }
        }
        return at;
    }

    private int readV2(byte[] b) {
        int at = 0;
        while (b.length - at >= 8) {
            int size = (b[at + 4] & 0xff) | (b[at + 5] & 0xff) << 8;
            if (b.length - at < 8 + size) {
                break;
            }
            int type = b[at + 2] & 0x0f;
            int frameSeq = b[at + 3] & 0xff;
            int crc = (b[at + 6] & 0xff) | (b[at + 7] & 0xff) << 8;
            byte[] payload = Arrays.copyOfRange(b, at + 8, at + 8 + size);
            at += 8 + size;
            if (crc != crc16(payload)) {
                continue;
            }
            if (type == 2 && payload.length > 0 && payload[0] == 1) {
                int max = maxPacket;
                queueV2(2, new byte[] {2, 2, 2, 0, (byte) max, (byte) (max >> 8)});
            } else if (type == 3 && payload.length >= 2) {
                outbox.add(v2Frame(1, frameSeq, new byte[0]));
                byte[] bytes = Arrays.copyOfRange(payload, 2, payload.length);
                if (payload[0] == 1) {
                    proto(payload[1] == 2 ? ctr(fromPhoneKey, bytes) : bytes);
                } else {
                    uploads.add(bytes);
                }
            }
        }
        return at;
    }

    /** One proto-channel payload from the phone. */
    private void proto(byte[] payload) {
        XiaomiProto$Command command;
        try {
            command = XiaomiProto$Command.parseFrom(payload);
        } catch (RuntimeException unreadable) {
            payloads.add(payload);
            return;
        }
        if (command.getType() == 1 && command.getSubtype() == 26) {
            phoneNonce = field(field(field(payload, 3), 30), 1);
            watchNonce = new byte[16];
            random.nextBytes(watchNonce);
            byte[] k = hmac(concat(phoneNonce, watchNonce), authKey);
            byte[] info = "miwear-auth".getBytes(StandardCharsets.UTF_8);
            byte[] t1 = hmac(k, concat(info, new byte[] {1}));
            byte[] t2 = hmac(k, concat(t1, info, new byte[] {2}));
            toPhoneKey = Arrays.copyOfRange(t1, 0, 16);
            fromPhoneKey = Arrays.copyOfRange(t1, 16, 32);
            toPhoneNonce = Arrays.copyOfRange(t2, 0, 4);
            fromPhoneNonce = Arrays.copyOfRange(t2, 4, 8);
            byte[] proof = hmac(toPhoneKey, concat(watchNonce, phoneNonce));
            plain(msg(1, 1, 2, 26, 3, msg(31, msg(1, watchNonce, 2, proof))));
        } else if (command.getType() == 1 && command.getSubtype() == 27) {
            byte[] step3 = field(field(payload, 3), 32);
            boolean ok = Arrays.equals(field(step3, 1), hmac(fromPhoneKey, concat(phoneNonce, watchNonce)));
            try {
                ccm(false, fromPhoneKey, concat(fromPhoneNonce, new byte[8]), field(step3, 2));
            } catch (IllegalArgumentException badTag) {
                ok = false;
            }
            authenticated = ok;
            askWeather = ok;
            plain(ok ? msg(1, 1, 2, 27, 3, msg(33, msg(1, 1))) : msg(1, 1, 2, 27, 100, 1));
        } else {
            payloads.add(payload);
            received.add(command);
            if (askWeather) {
                askWeather = false;
                push(msg(1, 10, 2, 3));
            }
            Answer answer = answers.get(command.getType() << 16 | command.getSubtype());
            if (answer != null) {
                try {
                    answer.answer(this, command);
                } catch (Exception e) {
                    System.err.println("stand-in band: answer failed " + e);
                }
            }
        }
    }

    private void plain(byte[] command) {
        if (v2) {
            queueV2(3, data(1, 1, command));
        } else {
            outbox.add(v1Frame(1, 2, command));
        }
    }

    private void writeLoop(OutputStream toPhone, int link) {
        try {
            while (live(link)) {
                byte[] bytes = outbox.poll(50, TimeUnit.MILLISECONDS);
                if (bytes != null) {
                    toPhone.write(bytes);
                    toPhone.flush();
                }
            }
        } catch (InterruptedException | IOException ended) {
            // the link is over
        }
    }

    private synchronized void queueV2(int type, byte[] payload) {
        outbox.add(v2Frame(type, seq++, payload));
    }

    private static byte[] data(int channel, int opcode, byte[] bytes) {
        return concat(new byte[] {(byte) channel, (byte) opcode}, bytes);
    }

    private static byte[] v1Frame(int channel, int type, byte[] payload) {
        int size = payload.length + 3;
        return concat(new byte[] {(byte) 0xBA, (byte) 0xDC, (byte) 0xFE, (byte) channel, (byte) 0x80,
                (byte) size, (byte) (size >> 8), 0, 0, (byte) type}, payload, new byte[] {(byte) 0xEF});
    }

    /** A V2 frame; public so tests can spoil one for {@link #writeRaw}. */
    public static byte[] v2Frame(int type, int frameSeq, byte[] payload) {
        int crc = crc16(payload);
        return concat(new byte[] {(byte) 0xA5, (byte) 0xA5, (byte) type, (byte) frameSeq,
                (byte) payload.length, (byte) (payload.length >> 8), (byte) crc, (byte) (crc >> 8)}, payload);
    }

    /**
     * A file as the band sends it on the mass channel: the content and its CRC32 (LE) split into
     * parts; the first has header {@code 00 00 parts 01 00 nameLen name size(u32) 00}, the others
     * {@code 00 00 parts part}.
     */
    public static List<byte[]> massPackets(String name, byte[] content, int parts) {
        CRC32 crc = new CRC32();
        crc.update(content);
        long value = crc.getValue();
        byte[] stream = concat(content, new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16),
                (byte) (value >> 24)});
        byte[] fileName = name.getBytes(StandardCharsets.UTF_8);
        ArrayList<byte[]> packets = new ArrayList<>();
        for (int part = 1; part <= parts; part++) {
            byte[] chunk = Arrays.copyOfRange(stream, stream.length * (part - 1) / parts, stream.length * part / parts);
            byte[] header = {0, 0, (byte) parts, (byte) (parts >> 8), (byte) part, (byte) (part >> 8)};
            if (part == 1) {
                int size = content.length;
                header = concat(header, new byte[] {(byte) fileName.length}, fileName,
                        new byte[] {(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24), 0});
            }
            packets.add(concat(header, chunk));
        }
        return packets;
    }

    /** Protobuf bytes from (field number, value) pairs: a number is a varint, bytes or a String length-delimited. */
    public static byte[] msg(Object... fields) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        try {
            for (int i = 0; i < fields.length; i += 2) {
                int number = (Integer) fields[i];
                Object value = fields[i + 1];
                if (value instanceof byte[] b) {
                    out.writeByteArray(number, b);
                } else if (value instanceof String s) {
                    out.writeString(number, s);
                } else {
                    out.writeUInt64(number, ((Number) value).longValue());
                }
            }
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** The first length-delimited field of that number in a protobuf message, or null. */
    public static byte[] field(byte[] message, int number) {
        if (message == null) {
            return null;
        }
        try {
            CodedInputStream in = CodedInputStream.newInstance(message);
            for (int tag; (tag = in.readTag()) != 0; ) {
                if (WireFormat.getTagFieldNumber(tag) == number && WireFormat.getTagWireType(tag) == 2) {
                    return in.readByteArray();
                }
                in.skipField(tag);
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] ctr(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] ccm(boolean encrypt, byte[] key, byte[] nonce, byte[] data) {
        CCMModeCipher cipher = CCMBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(key), 32, nonce));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        try {
            cipher.doFinal(out, cipher.processBytes(data, 0, data.length, out, 0));
        } catch (InvalidCipherTextException e) {
            throw new IllegalArgumentException("bad CCM tag", e);
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
