package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$ContactInfo extends GeneratedMessageLite {
   private static final XiaomiProto$ContactInfo DEFAULT_INSTANCE;
   public static final int DISPLAYNAME_FIELD_NUMBER = 1;
   private static volatile Parser PARSER;
   public static final int PHONENUMBER_FIELD_NUMBER = 2;
   private int bitField0_;
   private String displayName_ = "";
   private String phoneNumber_ = "";

   static {
      XiaomiProto$ContactInfo instance = new XiaomiProto$ContactInfo();
      DEFAULT_INSTANCE = instance;
      GeneratedMessageLite.registerDefaultInstance(XiaomiProto$ContactInfo.class, instance);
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
                           synchronized(XiaomiProto$ContactInfo.class) {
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
                  return new XiaomiProto$Goal$Builder(DEFAULT_INSTANCE);
               }
            } else {
               return new XiaomiProto$ContactInfo();
            }
         } else {
            Object[] objects = {"bitField0_", "displayName_", "phoneNumber_"};
            return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                  "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\0\0\u0001\u1008\0\u0002\u1008\u0001", objects);
         }
      } else {
         return (byte)1;
      }
   }
}
