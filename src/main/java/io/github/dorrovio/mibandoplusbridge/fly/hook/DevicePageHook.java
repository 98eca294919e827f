package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XC_MethodHook;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XposedHelpers;

/**
 * Merged hook, chosen by classId. 8: our band's device page shows the card's imageUri once its
 * device is set; 9: WatchView draws that image for our band. 15, 16: the notify settings are shown,
 * and the notification policy is pushed again.
 */
public final class DevicePageHook extends XC_MethodHook {
    public final byte classId;

    public DevicePageHook(byte classId) {
        this.classId = classId;
    }

    /** The card's image, or "". */
    static String imageUri() {
        Bundle card = OHealthDeviceHook.display();
        return card == null ? "" : card.getString("imageUri", "");
    }

    @Override
    public void afterHookedMethod(MethodHookParam param) {
        if (classId == 15 || classId == 16) {
            OHealthDeviceHook.policyAttempts.set(0);
            OHealthDeviceHook.enqueuePolicy(OHealthDeviceHook.policyGeneration.incrementAndGet(), 500L);
        }
        if (classId != 8) return;
        Object page = param.thisObject;
        String imageUri = imageUri();
        if (imageUri.isEmpty() || !OHealthDeviceHook.ourBand(XposedHelpers.getObjectField(page, "mMac"),
                XposedHelpers.getObjectField(page, "mDeviceId"))) return;
        Object imageBean = XposedHelpers.newInstance(XposedHelpers.findClass(page.getClass().getClassLoader(),
                "com.heytap.health.linkage.ui.ImageBean"), Boolean.FALSE);
        XposedHelpers.callMethod(imageBean, "setIcon2DUrl", imageUri);
        XposedHelpers.callMethod(XposedHelpers.getObjectField(page, "mImageLiveData"),
                Looper.myLooper() == Looper.getMainLooper() ? "setValue" : "postValue", imageBean);
    }

    @Override
    public void beforeHookedMethod(MethodHookParam param) {
        if (classId != 9) return;
        String imageUri = imageUri();
        if (imageUri.isEmpty() || !OHealthDeviceHook.ourMac(
                String.valueOf(XposedHelpers.getObjectField(param.thisObject, "mMac")))) return;
        Object[] args = param.args;
        if (args.length == 2) {
            // The 2D and 3D image URLs
            args[0] = imageUri;
            args[1] = imageUri;
        } else if (args[0] instanceof ImageView view) {
            view.setImageURI(Uri.parse(imageUri));
            param.setResult(null);
        } else {
            // f(boolean): the 3D model is off, the image shows
            args[0] = Boolean.FALSE;
        }
    }
}
