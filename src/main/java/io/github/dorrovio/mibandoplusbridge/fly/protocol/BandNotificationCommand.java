/*
 * Builds the type 7 protobuf commands that post notification cards to the band and take them down
 * again. A card is a Notification3. wrap nests it in a Notification2 and then a Notification, and
 * command stamps type 7 and a subtype: 0 posts, 1 dismisses. A dismissal carries no card. It holds
 * a NotificationDismiss with one NotificationId instead. The call card and endCall use the same id
 * 0 under CALL_PACKAGE, so endCall names the card that call posted. fitToPayload is a separate
 * step a caller runs on a built post to trim its text under a byte limit.
 */
package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Notification;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Notification$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Notification2;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Notification2$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Notification3;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Notification3$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$NotificationDismiss;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$NotificationDismiss$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$NotificationId;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$NotificationId$Builder;

/** The band's notification commands (type 7): the builders its callers use. */
public final class BandNotificationCommand {
    /** The package and id under which the band shows the phone's call. */
    public static final String CALL_PACKAGE = "com.android.incallui";
    /**
     * Gives local wall-clock time to the second, with no offset or fraction. DateTimeFormatter is
     * immutable, so one shared instance serves every call.
     */
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private BandNotificationCommand() {
    }

    /** A notification post (7/0): the app's package and name, the notification's key and id, its text and time. */
    public static XiaomiProto$Command post(String pkg, String appName, String key, int id, String title, String text,
            Instant when, ZoneId zone) {
        // Fields are set on the instance that copyOnWriteInstance returns. build then takes the
        // finished message from the same builder.
        XiaomiProto$Notification3$Builder card = XiaomiProto$Notification3.newBuilder();
        XiaomiProto$Notification3 value = (XiaomiProto$Notification3) card.copyOnWriteInstance();
        value.setPackage$1(pkg);
        // A null app name, title or text is sent as an empty string. pkg and key are passed as
        // given.
        value.setAppName$1(appName == null ? "" : appName);
        value.setKey(key);
        value.setId$1(id);
        value.setTitle$1(title == null ? "" : title);
        value.setBody$1(text == null ? "" : text);
        // The time is printed in the given zone. For example, an instant at 12:00 UTC with zone
        // +02:00 gives a value ending in T14:00:00.
        value.setTimestamp$1(TIMESTAMP.format(when.atZone(zone)));
        // Subtype 0 marks a post. The card is the only content of the Notification2 and
        // Notification layers around it.
        return wrap(0, (XiaomiProto$Notification3) card.build());
    }

    /** Takes a posted notification off the band (7/1). */
    public static XiaomiProto$Command dismiss(String pkg, String key, int id) {
        // The dismissal names the card by the same id, package and key that post was given for it.
        XiaomiProto$NotificationId$Builder notificationId = XiaomiProto$NotificationId.newBuilder();
        XiaomiProto$NotificationId idValue = (XiaomiProto$NotificationId) notificationId.copyOnWriteInstance();
        idValue.setId$1$1(id);
        idValue.setPackage$2$1(pkg);
        idValue.setKey$1(key);
        XiaomiProto$NotificationDismiss$Builder dismiss = XiaomiProto$NotificationDismiss.newBuilder();
        ((XiaomiProto$NotificationDismiss) dismiss.copyOnWriteInstance())
                .addNotificationId((XiaomiProto$NotificationId) notificationId.build());
        XiaomiProto$Notification$Builder notification = XiaomiProto$Notification.newBuilder();
        ((XiaomiProto$Notification) notification.copyOnWriteInstance())
                .setNotificationDismiss((XiaomiProto$NotificationDismiss) dismiss.build());
        // Subtype 1 carries a NotificationDismiss instead of a card, so this path does not go
        // through wrap.
        return command(1, notification);
    }

    /** The call card (7/0): the caller and the call state, 1 incoming, 2 active, 3 outgoing. */
    public static XiaomiProto$Command call(String caller, int state, Instant now, ZoneId zone) {
        XiaomiProto$Notification3$Builder card = XiaomiProto$Notification3.newBuilder();
        XiaomiProto$Notification3 value = (XiaomiProto$Notification3) card.copyOnWriteInstance();
        value.setPackage$1(CALL_PACKAGE);
        // Every call card uses this fixed package and app name with an empty body. Only the caller
        // and the state differ between calls.
        value.setAppName$1("电话");
        value.setTitle$1(caller == null ? "" : caller);
        value.setBody$1("");
        value.setTimestamp$1(TIMESTAMP.format(now.atZone(zone)));
        // Id 0 under CALL_PACKAGE is the identity that endCall dismisses. No key is set.
        value.setId$1(0);
        value.setCallState(state);
        return wrap(0, (XiaomiProto$Notification3) card.build());
    }

    /** Takes the call card off the band (7/1, a dismissal of the call's id). */
    public static XiaomiProto$Command endCall() {
        XiaomiProto$NotificationId$Builder id = XiaomiProto$NotificationId.newBuilder();
        XiaomiProto$NotificationId idValue = (XiaomiProto$NotificationId) id.copyOnWriteInstance();
        // Uses the same id 0 and package as call, and no key, because call sets none.
        idValue.setId$1$1(0);
        idValue.setPackage$2$1(CALL_PACKAGE);
        XiaomiProto$NotificationDismiss$Builder dismiss = XiaomiProto$NotificationDismiss.newBuilder();
        ((XiaomiProto$NotificationDismiss) dismiss.copyOnWriteInstance())
                .addNotificationId((XiaomiProto$NotificationId) id.build());
        XiaomiProto$Notification$Builder notification = XiaomiProto$Notification.newBuilder();
        ((XiaomiProto$Notification) notification.copyOnWriteInstance())
                .setNotificationDismiss((XiaomiProto$NotificationDismiss) dismiss.build());
        return command(1, notification);
    }

    /**
     * Shortens a post's body, then its title, until the command is at most limit bytes. Anything
     * else that doesn't fit, and a post that doesn't fit without text, throws
     * IllegalArgumentException.
     */
    public static XiaomiProto$Command fitToPayload(int limit, XiaomiProto$Command command) {
        // Each pass measures the whole serialized command and cuts as many characters as it is
        // bytes over the limit. A character takes at least one byte, so a single cut reaches the
        // limit unless the text runs out first. Example: limit 200, size 230, body 20 characters:
        // over is 30, so the body is emptied, and the next pass takes whatever excess is left off
        // the title.
        while (command.getSerializedSize() > limit) {
            // Only a post, meaning a card inside both layers, can be shortened. A dismissal or any
            // other command over the limit throws.
            if (!command.hasNotification() || !command.getNotification().hasNotification2()
                    || !command.getNotification().getNotification2().hasNotification3()) {
                throw new IllegalArgumentException("NOTIFICATION_TOO_LARGE");
            }
            int over = command.getSerializedSize() - limit;
            XiaomiProto$Notification3 card = command.getNotification().getNotification2().getNotification3();
            XiaomiProto$Notification3$Builder shorter = (XiaomiProto$Notification3$Builder) card.toBuilder();
            XiaomiProto$Notification3 value = (XiaomiProto$Notification3) shorter.copyOnWriteInstance();
            String body = card.getBody();
            String title = card.getTitle();
            // The body is cut first and the title only once the body is empty. If both are empty
            // and the command is still too large, it throws.
            if (!body.isEmpty()) value.setBody$1(body.substring(0, Math.max(0, body.length() - over)));
            else if (!title.isEmpty()) value.setTitle$1(title.substring(0, Math.max(0, title.length() - over)));
            else throw new IllegalArgumentException("NOTIFICATION_TOO_LARGE");
            // Rebuilds the command around the shorter card with the original subtype. The outer
            // layers are built afresh by wrap, from the card alone.
            command = wrap(command.getSubtype(), (XiaomiProto$Notification3) shorter.build());
        }
        return command;
    }

    private static XiaomiProto$Command wrap(int subtype, XiaomiProto$Notification3 card) {
        XiaomiProto$Notification2$Builder holder = XiaomiProto$Notification2.newBuilder();
        ((XiaomiProto$Notification2) holder.copyOnWriteInstance()).setNotification3(card);
        XiaomiProto$Notification$Builder notification = XiaomiProto$Notification.newBuilder();
        ((XiaomiProto$Notification) notification.copyOnWriteInstance())
                .setNotification2((XiaomiProto$Notification2) holder.build());
        return command(subtype, notification);
    }

    /**
     * Sets type 7 and the subtype. setNotification receives the unbuilt Notification builder.
     */
    private static XiaomiProto$Command command(int subtype, XiaomiProto$Notification$Builder notification) {
        XiaomiProto$Command$Builder command = XiaomiProto$Command.newBuilder();
        command.setType(7);
        command.setSubtype(subtype);
        command.setNotification(notification);
        return (XiaomiProto$Command) command.build();
    }
}
