/*
 * A builder with no members of its own: its one constructor passes the default instance to
 * XiaomiProto$BaseBuilder, whose behaviour it inherits.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

/**
 * Schedule.newBuilder() casts createBuilder()'s result to this type.
 */
public final class XiaomiProto$Schedule$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$Schedule$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
