package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

/**
 * Shared base of the package's builders. Code outside the package cannot reach the runtime's
 * protected copyOnWrite() and instance, so it edits the message through copyOnWriteInstance().
 */
public abstract class XiaomiProto$BaseBuilder extends GeneratedMessageLite.Builder {
    protected XiaomiProto$BaseBuilder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }

    /**
     * Makes the built message private to this builder and returns it, ready for its setters.
     */
    public final GeneratedMessageLite copyOnWriteInstance() {
        copyOnWrite();
        return this.instance;
    }
}
