/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). A device page: loadDevice (the module's id 1) or
 * onDevice sets its device, and mImageLiveData its picture from OHealth's catalogue. */
package com.heytap.health.linkage.ui;

import androidx.lifecycle.MutableLiveData;

import jz.a0;

public class DeviceDetailsViewModel {
    public String mMac;
    public String mDeviceId;
    public final MutableLiveData<ImageBean> mImageLiveData = new MutableLiveData<>();

    public void loadDevice(String mac, String deviceId, int type, boolean refresh) {
        mMac = mac;
        mDeviceId = deviceId;
        mImageLiveData.setValue(catalogue());
    }

    public void onDevice(a0 device) {
        mMac = device.mac;
        mDeviceId = device.deviceId;
        mImageLiveData.setValue(catalogue());
    }

    private static ImageBean catalogue() {
        ImageBean image = new ImageBean(false);
        image.setIcon2DUrl("https://catalogue.invalid/device.png");
        return image;
    }
}
