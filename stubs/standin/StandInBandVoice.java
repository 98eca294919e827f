package standin;

import static standin.StandInBand.field;
import static standin.StandInBand.msg;

import com.google.protobuf.CodedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import openai.ToneCode;

/**
 * Stand-in for the band's voice part (AIVS, command type 14): a turn spoken as the tone code
 * (start, Opus audio in chunks that are not multiples of 80 bytes, then an end or silence) and a
 * reading of what the phone sent back (types 2 transcript, 3 stop, 4 continue, 256 toast, 264 TTS,
 * 266 open app).
 */
public final class StandInBandVoice {
    /** One AIVS instruction the phone sent: its type, session and text (the app's package for 266). */
    public record Reply(int type, int session, String text, boolean last) {
    }

    public final StandInBand band;
    private int session = 40;

    public StandInBandVoice(StandInBand band) {
        this.band = band;
    }

    /** Speaks a turn; with end, the band closes it itself, else 2.2 s of silence follows. Returns its session. */
    public int speak(String text, boolean end) {
        int id = ++session;
        band.push(envelope(msg(1, 1, 5, 1, 13, id)));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] packet : ToneCode.speak(text, end ? 200 : 2200)) {
            stream.writeBytes(packet);
        }
        byte[] audio = stream.toByteArray();
        for (int at = 0; at < audio.length; at += 3 * 150) {
            ByteArrayOutputStream instruction = new ByteArrayOutputStream();
            instruction.writeBytes(msg(1, 5, 13, id));
            for (int chunk = at; chunk < Math.min(audio.length, at + 3 * 150); chunk += 150) {
                instruction.writeBytes(msg(4, Arrays.copyOfRange(audio, chunk, Math.min(audio.length, chunk + 150))));
            }
            band.push(envelope(instruction.toByteArray()));
        }
        if (end) {
            band.push(envelope(msg(1, 3, 13, id)));
        }
        return id;
    }

    /** The command envelope of one instruction: type 14, subtype 0, 16 -> 1 -> 1. */
    public static byte[] envelope(byte[] instruction) {
        return msg(1, 14, 2, 0, 16, msg(1, msg(1, instruction)));
    }

    /** Every AIVS instruction the phone has sent, in order. */
    public List<Reply> replies() {
        List<Reply> replies = new ArrayList<>();
        for (byte[] payload : band.payloads) {
            byte[] content = field(field(payload, 16), 1);
            if (content == null) {
                continue;
            }
            try {
                CodedInputStream in = CodedInputStream.newInstance(content);
                for (int tag; (tag = in.readTag()) != 0; ) {
                    if (tag != (1 << 3 | 2)) {
                        in.skipField(tag);
                        continue;
                    }
                    byte[] instruction = in.readByteArray();
                    int[] numbers = varints(instruction);
                    byte[] text = switch (numbers[0]) {
                        case 2 -> field(field(field(field(instruction, 2), 2), 1), 1);
                        case 256 -> field(field(instruction, 3), 1);
                        case 264 -> field(field(instruction, 11), 1);
                        case 266 -> field(field(field(instruction, 14), 1), 1);
                        default -> new byte[0];
                    };
                    boolean last = numbers[0] == 2 && varints(field(instruction, 2))[0] == 1;
                    replies.add(new Reply(numbers[0], numbers[1],
                            new String(text == null ? new byte[0] : text, StandardCharsets.UTF_8), last));
                }
            } catch (IOException ignored) {
                // not an AIVS payload
            }
        }
        return replies;
    }

    /** Fields 1 and 13 of a message, as varints (0 when absent). */
    private static int[] varints(byte[] message) throws IOException {
        int[] numbers = new int[2];
        CodedInputStream in = CodedInputStream.newInstance(message);
        for (int tag; (tag = in.readTag()) != 0; ) {
            if (tag == 1 << 3) {
                numbers[0] = in.readInt32();
            } else if (tag == 13 << 3) {
                numbers[1] = in.readInt32();
            } else {
                in.skipField(tag);
            }
        }
        return numbers;
    }
}
