package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal.ProtobufList;
import com.google.protobuf.Parser;

public final class XiaomiProto$ContactList extends GeneratedMessageLite {
   public static final int CONTACTINFO_FIELD_NUMBER = 1;
   private static final XiaomiProto$ContactList DEFAULT_INSTANCE;
   private static volatile Parser PARSER;
   private ProtobufList contactInfo_ = emptyProtobufList();

   static {
      XiaomiProto$ContactList instance = new XiaomiProto$ContactList();
      DEFAULT_INSTANCE = instance;
      GeneratedMessageLite.registerDefaultInstance(XiaomiProto$ContactList.class, instance);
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
                           synchronized(XiaomiProto$ContactList.class) {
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
               return new XiaomiProto$ContactList();
            }
         } else {
            Object[] objects = {"contactInfo_", XiaomiProto$ContactInfo.class};
            return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                  "\u0001\u0001\0\0\u0001\u0001\u0001\0\u0001\0\u0001\u001b", objects);
         }
      } else {
         return (byte)1;
      }
   }
}
