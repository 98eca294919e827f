/*
 * Builder for ForecastEntries, created by its dynamicMethod and newBuilder, that reports the
 * wrapped message's entry count.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$ForecastEntries$Builder extends XiaomiProto$BaseBuilder {
    /**
     * Casts the inherited instance to ForecastEntries and returns its entry_ list size, zero when
     * empty.
     */
    public final int getEntryCount() {
        return ((XiaomiProto$ForecastEntries) this.instance).getEntryCount();
    }

    public XiaomiProto$ForecastEntries$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
