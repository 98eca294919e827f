package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal.ProtobufList;
import com.google.protobuf.Parser;

public final class XiaomiProto$NotificationDismiss extends GeneratedMessageLite {
    public static final int NOTIFICATIONID_FIELD_NUMBER = 1;
    private static volatile Parser PARSER;
    private static final XiaomiProto$NotificationDismiss DEFAULT_INSTANCE = new XiaomiProto$NotificationDismiss();
    private ProtobufList notificationId_ = emptyProtobufList();

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$NotificationDismiss.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$NotificationDismiss getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static XiaomiProto$NotificationDismiss$Builder newBuilder() {
        return (XiaomiProto$NotificationDismiss$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public final void addNotificationId(XiaomiProto$NotificationId notificationId) {
        ProtobufList list = this.notificationId_;
        if (!list.isModifiable()) {
            list = list.mutableCopyWithCapacity(list.size() * 2);
            this.notificationId_ = list;
        }
        list.add(notificationId);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        int ordinal = method.ordinal();
        if (ordinal == 0) {
            return (byte) 1;
        }
        if (ordinal != 2) {
            if (ordinal != 3) {
                if (ordinal != 4) {
                    if (ordinal != 5) {
                        if (ordinal == 6) {
                            Parser parser = PARSER;
                            if (parser == null) {
                                synchronized (XiaomiProto$NotificationDismiss.class) {
                                    Parser existing = PARSER;
                                    parser = existing;
                                    if (existing == null) {
                                        parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                                        PARSER = parser;
                                    }
                                }
                            }
                            return parser;
                        }
                        throw null;
                    }
                    return DEFAULT_INSTANCE;
                }
                return new XiaomiProto$NotificationDismiss$Builder(DEFAULT_INSTANCE);
            }
            return new XiaomiProto$NotificationDismiss();
        }
        Object[] objects = {"notificationId_", XiaomiProto$NotificationId.class};
        return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b", objects);
    }

    public final XiaomiProto$NotificationId getNotificationId() {
        return (XiaomiProto$NotificationId) this.notificationId_.get(0);
    }

    public final int getNotificationIdCount() {
        return this.notificationId_.size();
    }
}
