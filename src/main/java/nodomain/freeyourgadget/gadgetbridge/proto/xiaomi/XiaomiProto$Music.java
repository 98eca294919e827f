package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$Music extends GeneratedMessageLite {
    public static final int MEDIAKEY_FIELD_NUMBER = 2;
    public static final int MUSICINFO_FIELD_NUMBER = 1;
    private static final XiaomiProto$Music DEFAULT_INSTANCE;
    private static volatile Parser PARSER;
    private int bitField0_;
    private byte memoizedIsInitialized = 2;
    private XiaomiProto$MediaKey mediaKey_;
    private XiaomiProto$MusicInfo musicInfo_;

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke i, Object lite, Object unused) {
        switch (i.ordinal()) {
            case 0:
                return this.memoizedIsInitialized;
            case 1:
                this.memoizedIsInitialized = lite == null ? (byte) 0 : 1;
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0002\u0001\u1409\u0000\u0002\u1409\u0001", new Object[]{"bitField0_", "musicInfo_", "mediaKey_"});
            case 3:
                return new XiaomiProto$Music();
            case 4:
                return new XiaomiProto$Music$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$Music.class) {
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

    public final XiaomiProto$MediaKey getMediaKey() {
        XiaomiProto$MediaKey xiaomiProto$MediaKey = this.mediaKey_;
        return xiaomiProto$MediaKey == null ? XiaomiProto$MediaKey.getDefaultInstance() : xiaomiProto$MediaKey;
    }

    public final XiaomiProto$MusicInfo getMusicInfo() {
        XiaomiProto$MusicInfo xiaomiProto$MusicInfo = this.musicInfo_;
        return xiaomiProto$MusicInfo == null ? XiaomiProto$MusicInfo.getDefaultInstance() : xiaomiProto$MusicInfo;
    }

    public final boolean hasMediaKey() {
        return (this.bitField0_ & 2) != 0;
    }

    public final boolean hasMusicInfo() {
        return (this.bitField0_ & 1) != 0;
    }

    static {
        XiaomiProto$Music xiaomiProto$Music = new XiaomiProto$Music();
        DEFAULT_INSTANCE = xiaomiProto$Music;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Music.class, xiaomiProto$Music);
    }

    public final void setMusicInfo(XiaomiProto$MusicInfo xiaomiProto$MusicInfo) {
        this.musicInfo_ = xiaomiProto$MusicInfo;
        this.bitField0_ |= 1;
    }

    public static XiaomiProto$Music getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static XiaomiProto$Music$Builder newBuilder() {
        return (XiaomiProto$Music$Builder) DEFAULT_INSTANCE.createBuilder();
    }
}
