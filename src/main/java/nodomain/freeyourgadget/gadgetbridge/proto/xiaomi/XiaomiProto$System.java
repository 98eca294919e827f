package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$System extends GeneratedMessageLite {
    public static final int BASICDEVICESTATE_FIELD_NUMBER = 48;
    public static final int CAMERA_FIELD_NUMBER = 15;
    public static final int CLOCK_FIELD_NUMBER = 4;
    public static final int DEVICEINFO_FIELD_NUMBER = 3;
    public static final int DEVICESTATE_FIELD_NUMBER = 49;
    public static final int DISPLAYITEMS_FIELD_NUMBER = 10;
    public static final int DNDSTATUS_FIELD_NUMBER = 11;
    public static final int FINDDEVICE_FIELD_NUMBER = 5;
    public static final int FIRMWAREINSTALLREQUEST_FIELD_NUMBER = 16;
    public static final int FIRMWAREINSTALLRESPONSE_FIELD_NUMBER = 17;
    public static final int LANGUAGE_FIELD_NUMBER = 20;
    public static final int MISCSETTINGGET_FIELD_NUMBER = 34;
    public static final int MISCSETTINGSET_FIELD_NUMBER = 35;
    private static volatile Parser PARSER = null;
    public static final int PASSWORD_FIELD_NUMBER = 19;
    public static final int PHONESILENTMODEGET_FIELD_NUMBER = 36;
    public static final int PHONESILENTMODESET_FIELD_NUMBER = 37;
    public static final int PHONEZENRULES_FIELD_NUMBER = 71;
    public static final int POWER_FIELD_NUMBER = 2;
    public static final int RAISETOWAKE_FIELD_NUMBER = 7;
    public static final int REPORTDATARESULT_FIELD_NUMBER = 51;
    public static final int REPORTDATA_FIELD_NUMBER = 50;
    public static final int SIMPLEWIDGETS_FIELD_NUMBER = 9;
    public static final int VIBRATIONPATTERNACK_FIELD_NUMBER = 43;
    public static final int VIBRATIONPATTERNCREATE_FIELD_NUMBER = 40;
    public static final int VIBRATIONPATTERNS_FIELD_NUMBER = 38;
    public static final int VIBRATIONREMOVE_FIELD_NUMBER = 42;
    public static final int VIBRATIONSETPRESET_FIELD_NUMBER = 39;
    public static final int VIBRATIONTESTCUSTOM_FIELD_NUMBER = 41;
    public static final int WIDGETPARTS_FIELD_NUMBER = 29;
    public static final int WIDGETSCREENS_FIELD_NUMBER = 28;
    public static final int WORKOUTTYPES_FIELD_NUMBER = 14;
    private static final XiaomiProto$System DEFAULT_INSTANCE = new XiaomiProto$System();
    private XiaomiProto$BasicDeviceState basicDeviceState_;
    private int bitField0_;
    private XiaomiProto$Camera camera_;
    private XiaomiProto$Clock clock_;
    private XiaomiProto$DeviceInfo deviceInfo_;
    private XiaomiProto$DeviceState deviceState_;
    private XiaomiProto$DisplayItems displayItems_;
    private XiaomiProto$DoNotDisturb dndStatus_;
    private int findDevice_;
    private XiaomiProto$FirmwareInstallRequest firmwareInstallRequest_;
    private XiaomiProto$FirmwareInstallResponse firmwareInstallResponse_;
    private XiaomiProto$Language language_;
    private XiaomiProto$MiscSettingGet miscSettingGet_;
    private XiaomiProto$MiscSettingSet miscSettingSet_;
    private XiaomiProto$Password password_;
    private XiaomiProto$PhoneSilentModeGet phoneSilentModeGet_;
    private XiaomiProto$PhoneSilentModeSet phoneSilentModeSet_;
    private XiaomiProto$PhoneZenRuleList phoneZenRules_;
    private XiaomiProto$Power power_;
    private XiaomiProto$RaiseToWake raiseToWake_;
    private XiaomiProto$ReportData$Result reportDataResult_;
    private XiaomiProto$ReportData reportData_;
    private XiaomiProto$SimpleWidgets simpleWidgets_;
    private XiaomiProto$VibrationPatternAck vibrationPatternAck_;
    private XiaomiProto$CustomVibrationPattern vibrationPatternCreate_;
    private XiaomiProto$VibrationPatterns vibrationPatterns_;
    private XiaomiProto$VibrationRemove vibrationRemove_;
    private XiaomiProto$VibrationNotificationType vibrationSetPreset_;
    private XiaomiProto$VibrationTest vibrationTestCustom_;
    private XiaomiProto$WidgetParts widgetParts_;
    private XiaomiProto$WidgetScreens widgetScreens_;
    private XiaomiProto$WorkoutTypes workoutTypes_;
    private byte memoizedIsInitialized = 2;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$System.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$System getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static XiaomiProto$System$Builder newBuilder() {
        return (XiaomiProto$System$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        switch (method.ordinal()) {
            case 0:
                // memoized initialization state
                return memoizedIsInitialized;
            case 1:
                memoizedIsInitialized = (byte) (arg == null ? 0 : 1);
                return null;
            case 2:
                // field layout for the message schema
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u001f\u0000\u0001\u0002G\u001f\u0000\u0000\u0007\u0002\u1009\u0000\u0003\u1409\u0001\u0004\u1409\u0002\u0005\u100b\u0003\u0007\u1409\u0004\t\u1009\u0005\n\u1009\u0006\u000b\u1009\u0007\u000e\u1009\b\u000f\u1409\f\u0010\u1009\t\u0011\u1009\n\u0013\u1009\u000b\u0014\u1009\r\u001c\u1009\u000e\u001d\u1009\u000f\"\u1009\u0010#\u1009\u0011$\u1009\u0012%\u1009\u0013&\u1009\u0014'\u1009\u0015(\u1009\u0016)\u1009\u0017*\u1009\u0018+\u1009\u00190\u1409\u001a1\u1009\u001b2\u1409\u001d3\u1409\u001eG\u1009\u001c", new Object[]{"bitField0_", "power_", "deviceInfo_", "clock_", "findDevice_", "raiseToWake_", "simpleWidgets_", "displayItems_", "dndStatus_", "workoutTypes_", "camera_", "firmwareInstallRequest_", "firmwareInstallResponse_", "password_", "language_", "widgetScreens_", "widgetParts_", "miscSettingGet_", "miscSettingSet_", "phoneSilentModeGet_", "phoneSilentModeSet_", "vibrationPatterns_", "vibrationSetPreset_", "vibrationPatternCreate_", "vibrationTestCustom_", "vibrationRemove_", "vibrationPatternAck_", "basicDeviceState_", "deviceState_", "reportData_", "reportDataResult_", "phoneZenRules_"});
            case 3:
                return new XiaomiProto$System();
            case 4:
                return new XiaomiProto$System$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                // lazily created parser
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$System.class) {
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

    public final XiaomiProto$BasicDeviceState getBasicDeviceState() {
        XiaomiProto$BasicDeviceState basicDeviceState = this.basicDeviceState_;
        return basicDeviceState == null ? XiaomiProto$BasicDeviceState.getDefaultInstance() : basicDeviceState;
    }

    public final XiaomiProto$DeviceInfo getDeviceInfo() {
        XiaomiProto$DeviceInfo deviceInfo = this.deviceInfo_;
        return deviceInfo == null ? XiaomiProto$DeviceInfo.getDefaultInstance() : deviceInfo;
    }

    public final XiaomiProto$DeviceState getDeviceState() {
        XiaomiProto$DeviceState deviceState = this.deviceState_;
        return deviceState == null ? XiaomiProto$DeviceState.getDefaultInstance() : deviceState;
    }

    public final int getFindDevice() {
        return this.findDevice_;
    }

    public final XiaomiProto$MiscSettingSet getMiscSettingSet() {
        XiaomiProto$MiscSettingSet miscSettingSet = this.miscSettingSet_;
        return miscSettingSet == null ? XiaomiProto$MiscSettingSet.getDefaultInstance() : miscSettingSet;
    }

    public final XiaomiProto$PhoneZenRuleList getPhoneZenRules() {
        XiaomiProto$PhoneZenRuleList phoneZenRules = this.phoneZenRules_;
        return phoneZenRules == null ? XiaomiProto$PhoneZenRuleList.getDefaultInstance() : phoneZenRules;
    }

    public final XiaomiProto$Power getPower() {
        XiaomiProto$Power power = this.power_;
        return power == null ? XiaomiProto$Power.getDefaultInstance() : power;
    }

    public final XiaomiProto$ReportData$Result getReportDataResult() {
        XiaomiProto$ReportData$Result result = this.reportDataResult_;
        return result == null ? XiaomiProto$ReportData$Result.getDefaultInstance() : result;
    }

    public final boolean hasBasicDeviceState() {
        if ((this.bitField0_ & 67108864) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasDeviceInfo() {
        if ((this.bitField0_ & 2) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasDeviceState() {
        if ((this.bitField0_ & 134217728) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasMiscSettingSet() {
        if ((this.bitField0_ & 131072) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasPhoneZenRules() {
        if ((this.bitField0_ & 268435456) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasPower() {
        if ((this.bitField0_ & 1) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasReportDataResult() {
        if ((this.bitField0_ & 1073741824) != 0) {
            return true;
        }
        return false;
    }

    public final void setClock(XiaomiProto$Clock clock) {
        this.clock_ = clock;
        this.bitField0_ |= 4;
    }

    public final void setDndStatus(XiaomiProto$DoNotDisturb dndStatus) {
        this.dndStatus_ = dndStatus;
        this.bitField0_ |= 128;
    }

    public final void setFindDevice(int findDevice) {
        this.bitField0_ |= 8;
        this.findDevice_ = findDevice;
    }

    public final void setLanguage(XiaomiProto$Language language) {
        this.language_ = language;
        this.bitField0_ |= 8192;
    }

    public final void setMiscSettingGet(XiaomiProto$MiscSettingGet miscSettingGet) {
        this.miscSettingGet_ = miscSettingGet;
        this.bitField0_ |= 65536;
    }

    public final void setMiscSettingSet(XiaomiProto$MiscSettingSet miscSettingSet) {
        this.miscSettingSet_ = miscSettingSet;
        this.bitField0_ |= 131072;
    }

    public final void setPhoneSilentModeSet(XiaomiProto$PhoneSilentModeSet phoneSilentModeSet) {
        this.phoneSilentModeSet_ = phoneSilentModeSet;
        this.bitField0_ |= 524288;
    }

    public final void setPhoneZenRules(XiaomiProto$PhoneZenRuleList phoneZenRules) {
        this.phoneZenRules_ = phoneZenRules;
        this.bitField0_ |= 268435456;
    }

    public final void setReportData(XiaomiProto$ReportData reportData) {
        this.reportData_ = reportData;
        this.bitField0_ |= 536870912;
    }
}
