package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * Health field 40, one phone location fix for a workout the band runs (8/48): satellites, time in
 * seconds, position, and the fix's optional altitude, speed, bearing and accuracies.
 */
public final class XiaomiProto$WorkoutLocation extends GeneratedMessageLite {
    private static final XiaomiProto$WorkoutLocation DEFAULT_INSTANCE = new XiaomiProto$WorkoutLocation();
    private static volatile Parser PARSER = null;
    public static final int NUMSATELLITES_FIELD_NUMBER = 1;
    public static final int TIMESTAMP_FIELD_NUMBER = 2;
    public static final int LONGITUDE_FIELD_NUMBER = 3;
    public static final int LATITUDE_FIELD_NUMBER = 4;
    public static final int ALTITUDE_FIELD_NUMBER = 5;
    public static final int SPEED_FIELD_NUMBER = 6;
    public static final int BEARING_FIELD_NUMBER = 7;
    public static final int HORIZONTALACCURACY_FIELD_NUMBER = 8;
    public static final int VERTICALACCURACY_FIELD_NUMBER = 9;
    private int bitField0_;
    private int numSatellites_;
    private int timestamp_;
    private double longitude_;
    private double latitude_;
    private float altitude_;
    private float speed_;
    private float bearing_;
    private float horizontalAccuracy_;
    private float verticalAccuracy_;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$WorkoutLocation.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$WorkoutLocation getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static XiaomiProto$Rpk$Builder newBuilder() {
        return (XiaomiProto$Rpk$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0009\u0000\u0001\u0001\u0009\u0009\u0000\u0000\u0000\u0001\u100b\u0000\u0002\u100b\u0001\u0003\u1000\u0002\u0004\u1000\u0003\u0005\u1001\u0004\u0006\u1001\u0005\u0007\u1001\u0006\u0008\u1001\u0007\u0009\u1001\u0008", new Object[]{"bitField0_", "numSatellites_", "timestamp_", "longitude_", "latitude_", "altitude_", "speed_", "bearing_", "horizontalAccuracy_", "verticalAccuracy_"});
            case 3:
                return new XiaomiProto$WorkoutLocation();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$WorkoutLocation.class) {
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

    public final double getLongitude() {
        return this.longitude_;
    }

    public final double getLatitude() {
        return this.latitude_;
    }

    public final void setNumSatellites(int numSatellites) {
        this.bitField0_ |= 1;
        this.numSatellites_ = numSatellites;
    }

    public final void setTimestamp(int timestamp) {
        this.bitField0_ |= 2;
        this.timestamp_ = timestamp;
    }

    public final void setLongitude(double longitude) {
        this.bitField0_ |= 4;
        this.longitude_ = longitude;
    }

    public final void setLatitude(double latitude) {
        this.bitField0_ |= 8;
        this.latitude_ = latitude;
    }

    public final void setAltitude(float altitude) {
        this.bitField0_ |= 16;
        this.altitude_ = altitude;
    }

    public final void setSpeed(float speed) {
        this.bitField0_ |= 32;
        this.speed_ = speed;
    }

    public final void setBearing(float bearing) {
        this.bitField0_ |= 64;
        this.bearing_ = bearing;
    }

    public final void setHorizontalAccuracy(float horizontalAccuracy) {
        this.bitField0_ |= 128;
        this.horizontalAccuracy_ = horizontalAccuracy;
    }

    public final void setVerticalAccuracy(float verticalAccuracy) {
        this.bitField0_ |= 256;
        this.verticalAccuracy_ = verticalAccuracy;
    }
}
