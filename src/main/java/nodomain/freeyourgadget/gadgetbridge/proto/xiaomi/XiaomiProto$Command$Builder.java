/*
 * Assembles a Command message for the package's Xiaomi protocol code. Every setter follows one
 * order: copyOnWrite() first, so the builder holds its own instance, then a cast of that instance
 * and a call to the matching Command setter. Each message part is passed in as its own builder,
 * not as a finished message.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

/**
 * Command.newBuilder() casts createBuilder()'s result to this type. Each part is set from its
 * builder, which is built (and checked for required fields) at that moment.
 */
public final class XiaomiProto$Command$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$Command$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }

    public final void setAuth(XiaomiProto$Auth$Builder auth) {
        // copyOnWrite() has to run before the cast and write. Without it, the setter could alter a
        // message that build() already handed out.
        copyOnWrite();
        ((XiaomiProto$Command) this.instance).setAuth((XiaomiProto$Auth) auth.build());
    }

    public final void setDataUpload(XiaomiProto$DataUpload$Builder dataUpload) {
        copyOnWrite();
        ((XiaomiProto$Command) this.instance).setDataUpload((XiaomiProto$DataUpload) dataUpload.build());
    }

    public final void setHealth(XiaomiProto$Health$Builder health) {
        copyOnWrite();
        ((XiaomiProto$Command) this.instance).setHealth((XiaomiProto$Health) health.build());
    }

    public final void setMusic(XiaomiProto$Music$Builder music) {
        copyOnWrite();
        ((XiaomiProto$Command) this.instance).setMusic((XiaomiProto$Music) music.build());
    }

    public final void setNotification(XiaomiProto$Notification$Builder notification) {
        copyOnWrite();
        ((XiaomiProto$Command) this.instance).setNotification((XiaomiProto$Notification) notification.build());
    }

    public final void setSchedule(XiaomiProto$Schedule$Builder schedule) {
        copyOnWrite();
        ((XiaomiProto$Command) this.instance).setSchedule((XiaomiProto$Schedule) schedule.build());
    }

    public final void setSubtype(int subtype) {
        // The int is passed unchanged to the Command's setSubtype$1.
        copyOnWrite();
        ((XiaomiProto$Command) this.instance).setSubtype$1(subtype);
    }

    public final void setSystem(XiaomiProto$System$Builder system) {
        copyOnWrite();
        ((XiaomiProto$Command) this.instance).setSystem((XiaomiProto$System) system.build());
    }

    public final void setType(int type) {
        // The int is passed unchanged to the Command's setType$1, with the same copy-first order
        // as setSubtype.
        copyOnWrite();
        ((XiaomiProto$Command) this.instance).setType$1(type);
    }

    public final void setWeather(XiaomiProto$Weather$Builder weather) {
        // weather.build() runs before the Command's setter, so a failure there leaves this
        // builder's private copy without a weather part.
        copyOnWrite();
        ((XiaomiProto$Command) this.instance).setWeather((XiaomiProto$Weather) weather.build());
    }
}
