/*
 * Steers the phone's Bluetooth headset link to the device whose MAC is stored under "mac" in the
 * "band-state" prefs. ensureProxy needs app to be set first. It registers the receiver for headset
 * connection and audio changes, then requests the headset profile proxy. When the proxy connects,
 * the listener stores it and calls applyNow. applyNow either clears the active device and drops
 * call audio, or brings the profile and then audio up, depending on wanted. The listener callbacks
 * hold LOCK, but ensureProxy and applyNow take no lock of their own.
 */
package io.github.dorrovio.mibandoplusbridge.fly.notify;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;

import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;

import java.lang.reflect.Method;

public abstract class WatchCallHeadset {
    public static final Object LOCK=new Object();
    public static Context app;
    public static BluetoothAdapter adapter;
    public static BluetoothHeadset headset;
    /**
     * This is set only when getProfileProxy returns true, which turns later ensureProxy calls into
     * no-ops; a refused request leaves it false, so the next call retries.
     */
    public static boolean proxyRequested;
    public static boolean receiverRegistered;
    // 1 releases the watch as call device, 3 additionally asks for call audio.
    public static int wanted=1;
    public static final BluetoothProfile.ServiceListener listener=new BluetoothProfile.ServiceListener(){
        public void onServiceConnected(int profile,BluetoothProfile proxy){
            if(profile!=BluetoothProfile.HEADSET)return;
            synchronized(LOCK){
                headset=(BluetoothHeadset)proxy;
                applyNow();
            }
        }

        public void onServiceDisconnected(int profile){
            if(profile!=BluetoothProfile.HEADSET)return;
            synchronized(LOCK){
                headset=null;
            }
        }
    };

    public static final CallRouteReceiver receiver=new CallRouteReceiver((byte)2);

    private WatchCallHeadset(){}

    public static void ensureProxy(){
        if(proxyRequested)return;
        BluetoothManager manager=app.getSystemService(BluetoothManager.class);
        adapter=manager==null?null:manager.getAdapter();
        // Nothing is registered while Bluetooth is off, so calling again after it is enabled can
        // still succeed.
        if(adapter==null||!adapter.isEnabled()){
            MacIds.line(app,"CALL_HFP unavailable");
            return;
        }
        // The flag keeps the receiver from being registered twice when ensureProxy runs again
        // after a refused proxy request.
        if(!receiverRegistered){
            IntentFilter filter=new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            app.registerReceiver(receiver,filter,Context.RECEIVER_EXPORTED);
            receiverRegistered=true;
        }
        proxyRequested=adapter.getProfileProxy(app,listener,BluetoothProfile.HEADSET);
        if(!proxyRequested)MacIds.line(app,"CALL_HFP unavailable");
    }

    public static void applyNow(){
        // This returns quietly until the proxy connects; the listener calls back here at that
        // moment, so the current wanted value is applied then.
        if(app==null||headset==null)return;
        String mac=LocalPrefs.open(app,"band-state").getString("mac","");
        if(mac==null||mac.isBlank()){
            MacIds.line(app,"CALL_HFP no-device");
            return;
        }
        BluetoothDevice device;
        try{
            BluetoothAdapter bluetooth=adapter;
            if(bluetooth==null){
                BluetoothManager manager=app.getSystemService(BluetoothManager.class);
                bluetooth=manager==null?null:manager.getAdapter();
                adapter=bluetooth;
            }
            if(bluetooth==null)return;
            // getRemoteDevice throws IllegalArgumentException for a malformed address, and that
            // case is reported as no-device, the same as a blank one.
            device=bluetooth.getRemoteDevice(mac);
        }catch(IllegalArgumentException exception){
            MacIds.line(app,"CALL_HFP no-device");
            return;
        }

        try{
            // With wanted 1 the active device is cleared rather than set to the watch. The array
            // new Object[]{null} passes one null argument, whereas a bare null would stand for the
            // whole argument array.
            invoke("setActiveDevice",new Class<?>[]{BluetoothDevice.class},wanted==1?new Object[]{null}:new Object[]{device});
            int state=headset.getConnectionState(device);
            if(wanted==1){
                if(headset.isAudioConnected(device))invoke("disconnectAudio",new Class<?>[0]);
                MacIds.line(app,"CALL_HFP audio=release state="+state);
            }else if(state!=BluetoothProfile.STATE_CONNECTED){
                // Boolean.TRUE.equals counts a null result, and the FALSE returned for a missing
                // method, as not requested.
                boolean requested=Boolean.TRUE.equals(invoke("connect",new Class<?>[]{BluetoothDevice.class},device));
                MacIds.line(app,"CALL_HFP profile="+requested+" state="+state);
            }else if(wanted==3&&!headset.isAudioConnected(device)){
                boolean requested=Boolean.TRUE.equals(invoke("connectAudio",new Class<?>[0]));
                MacIds.line(app,"CALL_HFP audio="+requested);
            }else MacIds.line(app,"CALL_HFP profile=up audio="+headset.isAudioConnected(device));
        }catch(SecurityException exception){
            MacIds.line(app,"CALL_HFP denied");
        }catch(RuntimeException exception){
            MacIds.line(app,"CALL_HFP failed "+exception.getClass().getSimpleName());
        }
    }

    // Hidden headset methods are reached through reflection; a missing one yields FALSE.
    public static Object invoke(String name,Class<?>[] types,Object... values){
        try{
            // getMethod finds only public methods whose parameter types match exactly, so types
            // must list the declared parameters in order.
            Method method=BluetoothHeadset.class.getMethod(name,types);
            return method.invoke(headset,values);
        }catch(ReflectiveOperationException exception){
            if(exception.getCause() instanceof SecurityException)throw (SecurityException)exception.getCause();
            MacIds.line(app,"CALL_HFP "+name+"-unavailable");
            return Boolean.FALSE;
        }
    }
}
