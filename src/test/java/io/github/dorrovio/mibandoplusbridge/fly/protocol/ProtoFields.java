package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import com.google.protobuf.CodedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test helper: a protobuf message's fields read from its bytes (the messages have setters only). */
public final class ProtoFields {
    private final Map<Integer, List<Object>> fields = new HashMap<>();

    public ProtoFields(byte[] bytes) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(bytes);
        for (int tag; (tag = in.readTag()) != 0; ) {
            Object value;
            switch (tag & 7) {
                case 0: value = in.readInt64(); break;
                case 2: value = in.readByteArray(); break;
                case 5: value = in.readFloat(); break;
                default: in.skipField(tag); continue;
            }
            fields.computeIfAbsent(tag >>> 3, n -> new ArrayList<>()).add(value);
        }
    }

    public boolean has(int field) {
        return fields.containsKey(field);
    }

    public long varint(int field) {
        return (Long) fields.get(field).get(0);
    }

    /** A sint32 field's value. */
    public int sint(int field) {
        return CodedInputStream.decodeZigZag32((int) varint(field));
    }

    public float fixed32(int field) {
        return (Float) fields.get(field).get(0);
    }

    public String string(int field) {
        return new String((byte[]) fields.get(field).get(0), java.nio.charset.StandardCharsets.UTF_8);
    }

    public ProtoFields message(int field) throws IOException {
        return messages(field).get(0);
    }

    public List<ProtoFields> messages(int field) throws IOException {
        List<ProtoFields> messages = new ArrayList<>();
        for (Object value : fields.getOrDefault(field, List.of())) messages.add(new ProtoFields((byte[]) value));
        return messages;
    }
}
