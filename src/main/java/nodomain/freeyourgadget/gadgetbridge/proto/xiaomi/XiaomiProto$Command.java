package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$Command extends GeneratedMessageLite {
   public static final int AUTH_FIELD_NUMBER = 3;
   public static final int CALENDAR_FIELD_NUMBER = 14;
   private static final XiaomiProto$Command DEFAULT_INSTANCE;
   public static final int DATAUPLOAD_FIELD_NUMBER = 24;
   public static final int HEALTH_FIELD_NUMBER = 10;
   public static final int MUSIC_FIELD_NUMBER = 20;
   public static final int NOTIFICATION_FIELD_NUMBER = 9;
   private static volatile Parser PARSER;
   public static final int PHONEBOOK_FIELD_NUMBER = 23;
   public static final int RPK_FIELD_NUMBER = 22;
   public static final int SCHEDULE_FIELD_NUMBER = 19;
   public static final int STATUS_FIELD_NUMBER = 100;
   public static final int SUBTYPE_FIELD_NUMBER = 2;
   public static final int SYSTEM_FIELD_NUMBER = 4;
   public static final int TYPE_FIELD_NUMBER = 1;
   public static final int WATCHFACE_FIELD_NUMBER = 6;
   public static final int WEATHER_FIELD_NUMBER = 12;
   private XiaomiProto$Auth auth_;
   private int bitField0_;
   private XiaomiProto$Calendar calendar_;
   private XiaomiProto$DataUpload dataUpload_;
   private XiaomiProto$Health health_;
   private XiaomiProto$Music music_;
   private XiaomiProto$Notification notification_;
   private XiaomiProto$Phonebook phonebook_;
   private XiaomiProto$Rpk rpk_;
   private XiaomiProto$Schedule schedule_;
   private int status_;
   private int subtype_;
   private XiaomiProto$System system_;
   private int type_;
   private XiaomiProto$Watchface watchface_;
   private XiaomiProto$Weather weather_;
   private byte memoizedIsInitialized = (byte)2;

   static {
      XiaomiProto$Command instance = new XiaomiProto$Command();
      DEFAULT_INSTANCE = instance;
      GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Command.class, instance);
   }

   public static XiaomiProto$Command$Builder newBuilder() {
      return (XiaomiProto$Command$Builder)DEFAULT_INSTANCE.createBuilder();
   }

   public static XiaomiProto$Command parseFrom(byte[] bytes) {
      try {
         return (XiaomiProto$Command)parseFrom(DEFAULT_INSTANCE, bytes);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
      int ordinal = method.ordinal();
      if (ordinal != 0) {
         if (ordinal != 1) {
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
                              synchronized(XiaomiProto$Command.class) {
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
                     return new XiaomiProto$Command$Builder(DEFAULT_INSTANCE);
                  }
               } else {
                  return new XiaomiProto$Command();
               }
            } else {
               Object[] objects = {"bitField0_", "type_", "subtype_", "auth_", "system_", "watchface_", "notification_",
                     "health_", "weather_", "calendar_", "schedule_", "music_", "rpk_", "phonebook_",
                     "dataUpload_", "status_"};
               return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                     "\u0001\u000f\0\u0001\u0001d\u000f\0\0\u0007\u0001\u150b\0\u0002\u100b\u0001\u0003\u1409\u0002\u0004\u1409\u0003\u0006\u1009\u0004\t\u1009\b\n\u1409\u0005\f\u1409\t\u000e\u1009\u0006\u0013\u1409\n\u0014\u1409\u0007\u0016\u1009\u000b\u0017\u1009\f\u0018\u1009\rd\u100b\u000e",
                     objects);
            }
         } else {
            this.memoizedIsInitialized = (byte)(arg == null ? 0 : 1);
            return null;
         }
      } else {
         return this.memoizedIsInitialized;
      }
   }

   public final XiaomiProto$Auth getAuth() {
      XiaomiProto$Auth auth = this.auth_;
      XiaomiProto$Auth result = auth;
      if (auth == null) {
         result = XiaomiProto$Auth.getDefaultInstance();
      }

      return result;
   }

   public final XiaomiProto$DataUpload getDataUpload() {
      XiaomiProto$DataUpload dataUpload = this.dataUpload_;
      XiaomiProto$DataUpload result = dataUpload;
      if (dataUpload == null) {
         result = XiaomiProto$DataUpload.getDefaultInstance();
      }

      return result;
   }

   public final XiaomiProto$Health getHealth() {
      XiaomiProto$Health health = this.health_;
      XiaomiProto$Health result = health;
      if (health == null) {
         result = XiaomiProto$Health.getDefaultInstance();
      }

      return result;
   }

   public final XiaomiProto$Music getMusic() {
      XiaomiProto$Music music = this.music_;
      XiaomiProto$Music result = music;
      if (music == null) {
         result = XiaomiProto$Music.getDefaultInstance();
      }

      return result;
   }

   public final XiaomiProto$Notification getNotification() {
      XiaomiProto$Notification notification = this.notification_;
      XiaomiProto$Notification result = notification;
      if (notification == null) {
         result = XiaomiProto$Notification.getDefaultInstance();
      }

      return result;
   }

   public final XiaomiProto$Schedule getSchedule() {
      XiaomiProto$Schedule schedule = this.schedule_;
      XiaomiProto$Schedule result = schedule;
      if (schedule == null) {
         result = XiaomiProto$Schedule.getDefaultInstance();
      }

      return result;
   }

   public final int getStatus() {
      return this.status_;
   }

   public final int getSubtype() {
      return this.subtype_;
   }

   public final XiaomiProto$System getSystem() {
      XiaomiProto$System system = this.system_;
      XiaomiProto$System result = system;
      if (system == null) {
         result = XiaomiProto$System.getDefaultInstance();
      }

      return result;
   }

   public final int getType() {
      return this.type_;
   }

   public final XiaomiProto$Weather getWeather() {
      XiaomiProto$Weather weather = this.weather_;
      XiaomiProto$Weather result = weather;
      if (weather == null) {
         result = XiaomiProto$Weather.getDefaultInstance();
      }

      return result;
   }

   public final boolean hasAuth() {
      boolean result;
      if ((this.bitField0_ & 4) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean hasDataUpload() {
      boolean result;
      if ((this.bitField0_ & 8192) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean hasHealth() {
      boolean result;
      if ((this.bitField0_ & 32) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean hasMusic() {
      boolean result;
      if ((this.bitField0_ & 128) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean hasNotification() {
      boolean result;
      if ((this.bitField0_ & 256) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean hasSchedule() {
      boolean result;
      if ((this.bitField0_ & 1024) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean hasStatus() {
      boolean result;
      if ((this.bitField0_ & 16384) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean hasSubtype() {
      boolean result;
      if ((this.bitField0_ & 2) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean hasSystem() {
      boolean result;
      if ((this.bitField0_ & 8) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean hasWeather() {
      boolean result;
      if ((this.bitField0_ & 512) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final void setAuth(XiaomiProto$Auth auth) {
      this.auth_ = auth;
      this.bitField0_ |= 4;
   }

   public final void setDataUpload(XiaomiProto$DataUpload dataUpload) {
      this.dataUpload_ = dataUpload;
      this.bitField0_ |= 8192;
   }

   public final void setHealth(XiaomiProto$Health health) {
      this.health_ = health;
      this.bitField0_ |= 32;
   }

   public final void setMusic(XiaomiProto$Music music) {
      this.music_ = music;
      this.bitField0_ |= 128;
   }

   public final void setNotification(XiaomiProto$Notification notification) {
      this.notification_ = notification;
      this.bitField0_ |= 256;
   }

   public final void setSchedule(XiaomiProto$Schedule schedule) {
      this.schedule_ = schedule;
      this.bitField0_ |= 1024;
   }

   public final void setSubtype$1(int subtype) {
      this.bitField0_ |= 2;
      this.subtype_ = subtype;
   }

   public final void setSystem(XiaomiProto$System system) {
      this.system_ = system;
      this.bitField0_ |= 8;
   }

   public final void setType$1(int type) {
      this.bitField0_ |= 1;
      this.type_ = type;
   }

   public final void setWeather(XiaomiProto$Weather weather) {
      this.weather_ = weather;
      this.bitField0_ |= 512;
   }

   // Rethrows any throwable, including checked ones, without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
