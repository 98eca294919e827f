package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$Notification extends GeneratedMessageLite {
    public static final int CANNEDMESSAGES_FIELD_NUMBER = 9;
    public static final int NOTIFICATION2_FIELD_NUMBER = 3;
    public static final int NOTIFICATIONDISMISS_FIELD_NUMBER = 4;
    public static final int NOTIFICATIONICONQUERY_FIELD_NUMBER = 16;
    public static final int NOTIFICATIONICONREPLY_FIELD_NUMBER = 14;
    public static final int NOTIFICATIONICONREQUEST_FIELD_NUMBER = 15;
    public static final int NOTIFICATIONREPLYSTATUS_FIELD_NUMBER = 13;
    public static final int NOTIFICATIONREPLY_FIELD_NUMBER = 12;
    public static final int OPENONPHONE_FIELD_NUMBER = 2;
    private static final XiaomiProto$Notification DEFAULT_INSTANCE;
    public static final int SCREENONONNOTIFICATIONS_FIELD_NUMBER = 7;
    public static final int UNKNOWN8_FIELD_NUMBER = 8;
    private static volatile Parser PARSER;
    private int bitField0_;
    private XiaomiProto$CannedMessages cannedMessages_;
    private XiaomiProto$Notification2 notification2_;
    private XiaomiProto$NotificationDismiss notificationDismiss_;
    private XiaomiProto$NotificationIconPackage notificationIconQuery_;
    private XiaomiProto$NotificationIconPackage notificationIconReply_;
    private XiaomiProto$NotificationIconRequest notificationIconRequest_;
    private int notificationReplyStatus_;
    private XiaomiProto$NotificationReply notificationReply_;
    private XiaomiProto$NotificationId openOnPhone_;
    private boolean screenOnOnNotifications_;
    private int unknown8_;

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke i, Object lite, Object unused) {
        switch (i.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u000b\u0000\u0001\u0002\u0010\u000b\u0000\u0000\u0000\u0002\u1009\u0000\u0003\u1009\u0001\u0004\u1009\u0002\u0007\u1007\u0003\b\u100b\u0004\t\u1009\u0005\f\u1009\u0006\r\u100b\u0007\u000e\u1009\b\u000f\u1009\t\u0010\u1009\n", new Object[]{"bitField0_", "openOnPhone_", "notification2_", "notificationDismiss_", "screenOnOnNotifications_", "unknown8_", "cannedMessages_", "notificationReply_", "notificationReplyStatus_", "notificationIconReply_", "notificationIconRequest_", "notificationIconQuery_"});
            case 3:
                return new XiaomiProto$Notification();
            case 4:
                return new XiaomiProto$Notification$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$Notification.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                throw null;
        }
    }

    public final XiaomiProto$Notification2 getNotification2() {
        XiaomiProto$Notification2 xiaomiProto$Notification2 = this.notification2_;
        return xiaomiProto$Notification2 == null ? XiaomiProto$Notification2.getDefaultInstance() : xiaomiProto$Notification2;
    }

    public final XiaomiProto$NotificationDismiss getNotificationDismiss() {
        XiaomiProto$NotificationDismiss xiaomiProto$NotificationDismiss = this.notificationDismiss_;
        return xiaomiProto$NotificationDismiss == null ? XiaomiProto$NotificationDismiss.getDefaultInstance() : xiaomiProto$NotificationDismiss;
    }

    public final XiaomiProto$NotificationIconPackage getNotificationIconQuery() {
        XiaomiProto$NotificationIconPackage xiaomiProto$NotificationIconPackage = this.notificationIconQuery_;
        return xiaomiProto$NotificationIconPackage == null ? XiaomiProto$NotificationIconPackage.getDefaultInstance() : xiaomiProto$NotificationIconPackage;
    }

    public final XiaomiProto$NotificationIconRequest getNotificationIconRequest() {
        XiaomiProto$NotificationIconRequest xiaomiProto$NotificationIconRequest = this.notificationIconRequest_;
        return xiaomiProto$NotificationIconRequest == null ? XiaomiProto$NotificationIconRequest.getDefaultInstance() : xiaomiProto$NotificationIconRequest;
    }

    public final XiaomiProto$NotificationReply getNotificationReply() {
        XiaomiProto$NotificationReply xiaomiProto$NotificationReply = this.notificationReply_;
        return xiaomiProto$NotificationReply == null ? XiaomiProto$NotificationReply.getDefaultInstance() : xiaomiProto$NotificationReply;
    }

    public final boolean hasNotification2() {
        return (this.bitField0_ & 2) != 0;
    }

    public final boolean hasNotificationDismiss() {
        return (this.bitField0_ & 4) != 0;
    }

    public final boolean hasNotificationIconQuery() {
        return (this.bitField0_ & 1024) != 0;
    }

    public final boolean hasNotificationIconRequest() {
        return (this.bitField0_ & 512) != 0;
    }

    public final boolean hasNotificationReply() {
        return (this.bitField0_ & 64) != 0;
    }

    static {
        XiaomiProto$Notification xiaomiProto$Notification = new XiaomiProto$Notification();
        DEFAULT_INSTANCE = xiaomiProto$Notification;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Notification.class, xiaomiProto$Notification);
    }

    public final void setNotification2(XiaomiProto$Notification2 xiaomiProto$Notification2) {
        this.notification2_ = xiaomiProto$Notification2;
        this.bitField0_ |= 2;
    }

    public final void setNotificationDismiss(XiaomiProto$NotificationDismiss xiaomiProto$NotificationDismiss) {
        this.notificationDismiss_ = xiaomiProto$NotificationDismiss;
        this.bitField0_ |= 4;
    }

    public final void setNotificationReplyStatus(int notificationReplyStatus) {
        this.bitField0_ |= 128;
        this.notificationReplyStatus_ = notificationReplyStatus;
    }

    public final void setNotificationIconReply(XiaomiProto$NotificationIconPackage xiaomiProto$NotificationIconPackage) {
        this.notificationIconReply_ = xiaomiProto$NotificationIconPackage;
        this.bitField0_ |= 256;
    }

    public static XiaomiProto$Notification getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static XiaomiProto$Notification$Builder newBuilder() {
        return (XiaomiProto$Notification$Builder) DEFAULT_INSTANCE.createBuilder();
    }
}
