package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal.ProtobufList;
import com.google.protobuf.Parser;

public final class XiaomiProto$CustomVibrationPattern extends GeneratedMessageLite {
   private static final XiaomiProto$CustomVibrationPattern DEFAULT_INSTANCE;
   public static final int ID_FIELD_NUMBER = 1;
   public static final int NAME_FIELD_NUMBER = 2;
   private static volatile Parser PARSER;
   public static final int TYPE_FIELD_NUMBER = 4;
   public static final int VIBRATION_FIELD_NUMBER = 3;
   private int bitField0_;
   private int id_;
   private String name_ = "";
   private int type_;
   private ProtobufList vibration_ = emptyProtobufList();

   static {
      XiaomiProto$CustomVibrationPattern instance = new XiaomiProto$CustomVibrationPattern();
      DEFAULT_INSTANCE = instance;
      GeneratedMessageLite.registerDefaultInstance(XiaomiProto$CustomVibrationPattern.class, instance);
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
                           synchronized(XiaomiProto$CustomVibrationPattern.class) {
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
               return new XiaomiProto$CustomVibrationPattern();
            }
         } else {
            Object[] objects = {"bitField0_", "id_", "name_", "vibration_", XiaomiProto$Vibration.class, "type_"};
            return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                  "\u0001\u0004\0\u0001\u0001\u0004\u0004\0\u0001\0\u0001\u100b\0\u0002\u1008\u0001\u0003\u001b\u0004\u100b\u0002",
                  objects);
         }
      } else {
         return (byte)1;
      }
   }
}
