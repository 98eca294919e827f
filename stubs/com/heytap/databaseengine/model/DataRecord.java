/* Stand-in for OHealth's health data row (a host program's class): the fields its store keeps. */
package com.heytap.databaseengine.model;

public class DataRecord {
    private String ssoid;
    private String deviceUniqueId;
    private String deviceType;
    private long startTimestamp;
    private long endTimestamp;
    private int sportMode;
    private String timezone;
    private int display;
    private int syncStatus;
    private String metaData;
    private String clientDataId;
    private int version;
    private String data;
    private int value;

    public String getSsoid() { return ssoid; }
    public void setSsoid(String value) { ssoid = value; }
    public String getDeviceUniqueId() { return deviceUniqueId; }
    public void setDeviceUniqueId(String value) { deviceUniqueId = value; }
    public String getDeviceType() { return deviceType; }
    public void setDeviceType(String value) { deviceType = value; }
    public long getStartTimestamp() { return startTimestamp; }
    public void setStartTimestamp(long value) { startTimestamp = value; }
    public long getEndTimestamp() { return endTimestamp; }
    public void setEndTimestamp(long value) { endTimestamp = value; }
    public int getSportMode() { return sportMode; }
    public void setSportMode(int value) { sportMode = value; }
    public String getTimezone() { return timezone; }
    public void setTimezone(String value) { timezone = value; }
    public int getDisplay() { return display; }
    public void setDisplay(int value) { display = value; }
    public int getSyncStatus() { return syncStatus; }
    public void setSyncStatus(int value) { syncStatus = value; }
    public String getMetaData() { return metaData; }
    public void setMetaData(String value) { metaData = value; }
    public String getClientDataId() { return clientDataId; }
    public void setClientDataId(String value) { clientDataId = value; }
    public int getVersion() { return version; }
    public void setVersion(int value) { version = value; }
    public String getData() { return data; }
    public void setData(String value) { data = value; }
    public int getValue() { return value; }
    public void setValue(int value) { this.value = value; }
}
