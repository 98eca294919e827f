package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Looper;

import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XC_MethodHook;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XposedHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * One hook class serves every hooked method; classId picks the behaviour, so the same id must be
 * used when the hook is registered. Ids 5 to 7 act after the call, the rest act before it.
 */
public final class DeviceTargetHook extends XC_MethodHook {
    public ClassLoader loader;
    public final byte classId;

    public DeviceTargetHook(byte classId) {
        this.classId = classId;
    }

    @Override
    public void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
        Object device = null;
        switch (this.classId) {
            case 5: {
                // Replace any entry for our band in the device list with the bridged device
                Bundle snapshot = OHealthDeviceHook.liveSnapshot();
                if (snapshot == null) return;
                Object bandDevice = OHealthDeviceHook.bandDevice(this.loader, snapshot.getString("mac"));
                if (bandDevice == null) return;
                Object result = param.result;
                // The list is rebuilt, not edited in place. Entries matching the snapshot are
                // dropped so our band appears exactly once, at the end. A non-list result becomes
                // a list holding only the bridged device.
                ArrayList<Object> devices = new ArrayList<>();
                if (result instanceof List) {
                    for (Object next : (List<?>) result) {
                        if (!OHealthDeviceHook.matches(next, snapshot)) {
                            devices.add(next);
                        }
                    }
                }
                devices.add(bandDevice);
                param.setResult(devices);
                return;
            }
            case 6:
            case 7:
                // Only a null result is filled in, so a device the app found itself is kept.
                if (param.result == null) {
                    BaseBundle snapshot = OHealthDeviceHook.liveSnapshot();
                    if (snapshot != null) {
                        device = OHealthDeviceHook.bandDevice(this.loader, snapshot.getString("mac"));
                    }
                    if (device != null) {
                        param.setResult(device);
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void beforeHookedMethod(XC_MethodHook.MethodHookParam param) {
        switch (this.classId) {
            case 0:
            case 10: {
                Object thisObject = param.thisObject;
                OHealthDeviceHook.remember(thisObject);
                // Runs before the original body, so the original already sees the remembered,
                // projected instance.
                OHealthDeviceHook.project(thisObject, this.loader, null, false);
                return;
            }
            case 1: {
                Object[] args = param.args;
                Object thisObject = param.thisObject;
                // Only the four-argument overload is replaced; any other arity runs unchanged.
                if (args == null || args.length != 4) return;
                BaseBundle display = OHealthDeviceHook.display();
                String imageUri = "";
                if (display != null) {
                    String value = display.getString("imageUri", "");
                    if (value != null) {
                        imageUri = value;
                    }
                }
                // With no image URI, or for another device, the original method runs as usual.
                if (imageUri.isEmpty() || !OHealthDeviceHook.ourBand(XposedHelpers.getObjectField(thisObject, "mMac"), XposedHelpers.getObjectField(thisObject, "mDeviceId"))) return;
                Object imageBean = XposedHelpers.newInstance(XposedHelpers.findClass(this.loader, "com.heytap.health.linkage.ui.ImageBean"), Boolean.FALSE);
                XposedHelpers.callMethod(imageBean, "setIcon2DUrl", imageUri);
                Object imageLiveData = XposedHelpers.getObjectField(thisObject, "mImageLiveData");
                // LiveData.setValue may only be called on the main thread
                String setter = Looper.myLooper() == Looper.getMainLooper() ? "setValue" : "postValue";
                XposedHelpers.callMethod(imageLiveData, setter, imageBean);
                // Setting a result skips the original method, so it cannot overwrite the image
                // just set.
                param.setResult(null);
                return;
            }
            case 2:
            case 3:
            case 4: {
                Object[] args = param.args;
                // With no arguments, null is passed and bandDevice decides from that alone.
                Object device = OHealthDeviceHook.bandDevice(this.loader, args.length == 0 ? null : args[0]);
                if (device == null) return;
                param.setResult(device);
                return;
            }
            case 8: {
                Object[] args = param.args;
                Object device = OHealthDeviceHook.bandDevice(this.loader, args.length == 0 ? null : args[0]);
                if (device == null) return;
                // If the ability class cannot be built, the failure is logged and the original
                // method runs.
                try {
                    param.setResult(XposedHelpers.newInstance(XposedHelpers.findClass(this.loader, "com.heytap.health.deviceability.NotificationBaseAbilityDevice"), device));
                } catch (Throwable e) {
                    HookRuntime.log("OHEALTH_NOTIFY_ABILITY_UNAVAILABLE " + e);
                }
                return;
            }
            case 9: {
                if (!OHealthDeviceHook.registeredBand()) return;
                ClassLoader classLoader = this.loader;
                String activeMac = "";
                try {
                    // Each lookup tries the readable class name first, then the short one.
                    Class<?> dmClass = OHealthDeviceHook.firstClass(classLoader, "com.heytap.health.devicemanager.client.DMHeytap", "et.n");
                    Object managerApi = dmClass != null ? dmClass.getField("managerApi").get(null) : null;
                    if (managerApi != null) {
                        Class<?> roleClass = OHealthDeviceHook.firstClass(classLoader, "com.heytap.health.devicemanager.client.role.DeviceBasegetRole$All", "nt.a");
                        Object role = roleClass != null ? roleClass.getField("INSTANCE").get(null) : null;
                        Object mac;
                        try {
                            if (role != null) {
                                Object[] methodArgs = new Object[]{role};
                                mac = XposedHelpers.invoke(managerApi, XposedHelpers.findMethodBestMatch(managerApi.getClass(), "getCurrActiveMacByRole", methodArgs), methodArgs);
                            } else {
                                Object[] methodArgs = new Object[]{};
                                mac = XposedHelpers.invoke(managerApi, XposedHelpers.findMethodBestMatch(managerApi.getClass(), "getCurrActiveMac", methodArgs), methodArgs);
                            }
                        } catch (Throwable throwable) {
                            // Fall back to the obfuscated method name
                            if (role != null) {
                                Object[] methodArgs = new Object[]{role};
                                mac = XposedHelpers.invoke(managerApi, XposedHelpers.findMethodBestMatch(managerApi.getClass(), "u", methodArgs), methodArgs);
                            } else {
                                Object[] methodArgs = new Object[]{};
                                mac = XposedHelpers.invoke(managerApi, XposedHelpers.findMethodBestMatch(managerApi.getClass(), "getCurrActiveMac", methodArgs), methodArgs);
                            }
                        }
                        if (mac != null) {
                            activeMac = String.valueOf(mac);
                        }
                        // Another device is active: leave the original call alone
                        if (!activeMac.isBlank() && !"null".equals(activeMac) && !OHealthDeviceHook.ourMac(activeMac)) return;
                    }
                } catch (Throwable throwable) {
                    // Lookup failures fall through and the call is treated as ours
                }
                // Returning TRUE skips the original method. Each call resets the attempt count and
                // takes a new generation number before queuing the policy step 500 ms later.
                param.setResult(Boolean.TRUE);
                OHealthDeviceHook.policyAttempts.set(0);
                OHealthDeviceHook.enqueuePolicy(OHealthDeviceHook.policyGeneration.incrementAndGet(), 500L);
                return;
            }
            default:
                return;
        }
    }
}
