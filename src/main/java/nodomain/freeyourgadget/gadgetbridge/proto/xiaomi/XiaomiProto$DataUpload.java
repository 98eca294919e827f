package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$DataUpload extends GeneratedMessageLite {
   public static final int DATAUPLOADACK_FIELD_NUMBER = 2;
   public static final int DATAUPLOADREQUEST_FIELD_NUMBER = 1;
   private static final XiaomiProto$DataUpload DEFAULT_INSTANCE;
   private static volatile Parser PARSER;
   private int bitField0_;
   private XiaomiProto$DataUploadAck dataUploadAck_;
   private XiaomiProto$DataUploadRequest dataUploadRequest_;

   static {
      XiaomiProto$DataUpload instance = new XiaomiProto$DataUpload();
      DEFAULT_INSTANCE = instance;
      GeneratedMessageLite.registerDefaultInstance(XiaomiProto$DataUpload.class, instance);
   }

   public static XiaomiProto$DataUpload getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   public static XiaomiProto$DataUpload$Builder newBuilder() {
      return (XiaomiProto$DataUpload$Builder)DEFAULT_INSTANCE.createBuilder();
   }

   @Override
   protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
      int ordinal = method.ordinal();
      if (ordinal != 0) {
         if (ordinal != 2) {
            if (ordinal != 3) {
               if (ordinal != 4) {
                  if (ordinal != 5) {
                     if (ordinal != 6) {
                        throw null;
                     } else {
                        Parser parser = PARSER;
                        if (parser == null) {
                           Parser newParser;
                           synchronized(XiaomiProto$DataUpload.class) {
                              newParser = PARSER;
                              if (newParser == null) {
                                 newParser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                                 PARSER = newParser;
                              }
                           }

                           return newParser;
                        } else {
                           return parser;
                        }
                     }
                  } else {
                     return DEFAULT_INSTANCE;
                  }
               } else {
                  return new XiaomiProto$DataUpload$Builder(DEFAULT_INSTANCE);
               }
            } else {
               return new XiaomiProto$DataUpload();
            }
         } else {
            Object[] objects = {"bitField0_", "dataUploadRequest_", "dataUploadAck_"};
            return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                  "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\0\0\u0001\u1009\0\u0002\u1009\u0001", objects);
         }
      } else {
         return (byte)1;
      }
   }

   public final XiaomiProto$DataUploadAck getDataUploadAck() {
      XiaomiProto$DataUploadAck dataUploadAck = this.dataUploadAck_;
      XiaomiProto$DataUploadAck result = dataUploadAck;
      if (dataUploadAck == null) {
         result = XiaomiProto$DataUploadAck.getDefaultInstance();
      }

      return result;
   }

   public final boolean hasDataUploadAck() {
      boolean result;
      if ((this.bitField0_ & 2) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final void setDataUploadRequest(XiaomiProto$DataUploadRequest dataUploadRequest) {
      this.dataUploadRequest_ = dataUploadRequest;
      this.bitField0_ |= 1;
   }
}
