/*
 * Builder that DataUpload creates from its default instance and that newBuilder returns after a
 * cast.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$DataUpload$Builder extends XiaomiProto$BaseBuilder {
   public XiaomiProto$DataUpload$Builder(GeneratedMessageLite defaultInstance) {
      // Adds no fields of its own; the default instance is simply forwarded to the base builder.
      super(defaultInstance);
   }
}
