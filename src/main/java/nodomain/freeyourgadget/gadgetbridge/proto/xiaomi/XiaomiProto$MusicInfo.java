package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$MusicInfo extends GeneratedMessageLite {
    public static final int ARTIST_FIELD_NUMBER = 5;
    public static final int DURATION_FIELD_NUMBER = 7;
    private static final XiaomiProto$MusicInfo DEFAULT_INSTANCE;
    private static volatile Parser PARSER;
    public static final int POSITION_FIELD_NUMBER = 6;
    public static final int STATE_FIELD_NUMBER = 1;
    public static final int TRACK_FIELD_NUMBER = 4;
    public static final int VOLUME_FIELD_NUMBER = 2;
    private int bitField0_;
    private int duration_;
    private byte memoizedIsInitialized = 2;
    private int position_;
    private int state_;
    private String track_ = "";
    private int volume_;
    private String artist_ = "";

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke i, Object lite, Object unused) {
        switch (i.ordinal()) {
            case 0:
                return this.memoizedIsInitialized;
            case 1:
                this.memoizedIsInitialized = lite == null ? (byte) 0 : 1;
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0006\u0000\u0001\u0001\u0007\u0006\u0000\u0000\u0001\u0001\u150b\u0000\u0002\u100b\u0001\u0004\u1008\u0002\u0005\u1008\u0003\u0006\u100b\u0004\u0007\u100b\u0005", new Object[]{"bitField0_", "state_", "volume_", "track_", "artist_", "position_", "duration_"});
            case 3:
                return new XiaomiProto$MusicInfo();
            case 4:
                return new XiaomiProto$MusicInfo$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$MusicInfo.class) {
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

    public final String getArtist() {
        return this.artist_;
    }

    public final int getState() {
        return this.state_;
    }

    public final String getTrack() {
        return this.track_;
    }

    public final int getVolume() {
        return this.volume_;
    }

    static {
        XiaomiProto$MusicInfo xiaomiProto$MusicInfo = new XiaomiProto$MusicInfo();
        DEFAULT_INSTANCE = xiaomiProto$MusicInfo;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$MusicInfo.class, xiaomiProto$MusicInfo);
    }

    public final void setState$1(int state) {
        this.bitField0_ |= 1;
        this.state_ = state;
    }

    public final void setVolume$1(int volume) {
        this.bitField0_ |= 2;
        this.volume_ = volume;
    }

    public final void setTrack$1(String track) {
        this.bitField0_ |= 4;
        this.track_ = track;
    }

    public final void clearTrack$1() {
        this.bitField0_ &= -5;
        this.track_ = DEFAULT_INSTANCE.track_;
    }

    public final void setArtist$1(String artist) {
        this.bitField0_ |= 8;
        this.artist_ = artist;
    }

    public final void clearArtist$1() {
        this.bitField0_ &= -9;
        this.artist_ = DEFAULT_INSTANCE.artist_;
    }

    public final void setPosition(int position) {
        this.bitField0_ |= 16;
        this.position_ = position;
    }

    public final void setDuration(int duration) {
        this.bitField0_ |= 32;
        this.duration_ = duration;
    }

    public static XiaomiProto$MusicInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static XiaomiProto$MusicInfo$Builder newBuilder() {
        return (XiaomiProto$MusicInfo$Builder) DEFAULT_INSTANCE.createBuilder();
    }
}
