/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The page of device mMac: loadImage (the module's id 1)
 * puts its picture from OHealth's catalogue in mImageLiveData; onDevice sets another device. */
package com.heytap.health.linkage.ui;

import androidx.lifecycle.MutableLiveData;

import jz.a0;

public class DeviceDetailsViewModel {
    public String mMac;
    public String mDeviceId;
    public final MutableLiveData<ImageBean> mImageLiveData = new MutableLiveData<>();

    public DeviceDetailsViewModel(String mac, String deviceId) {
        mMac = mac;
        mDeviceId = deviceId;
    }

    public void loadImage(String model, String sku, int size, boolean refresh) {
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
