package io.github.dorrovio.mibandoplusbridge.fly.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandSocketHarness;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import standin.StandInBand;

/**
 * Plays the host's part for the band link, as Android would: Robolectric only records
 * startService/startForegroundService, so {@link #runStartedServices} creates the service of each
 * recorded start and hands it the start; the stand-in band is joined to Robolectric's RFCOMM
 * socket; the tile is bound ({@link #bindTile}) and boot broadcasts are sent ({@link #boot}).
 * {@link #registerBand} seeds what the host holds for a band the user added: the pairing,
 * this app managing it (stand-in root shell), Bluetooth granted, and OHealth's weather (the stand-in source).
 */
public final class ServiceHarness implements AutoCloseable {
    public static final String MAC = "C8:0F:10:11:22:33";
    public static final String KEY = "00112233445566778899aabbccddeeff";

    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInBand band;
    public BandSocketHarness socket;
    public ServiceController<BandLiveService> controller;
    private int starts;

    /** A V2 band that answers the basic-state query (2/78) awake with battery 57. */
    public ServiceHarness() {
        band = new StandInBand(KEY, 2);
        basicState(false, 57);
        // The app's freeze guard loops while its process lives: here, this JVM.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
    }

    /** Answers 2/78 with the basic device state: asleep or not, the battery level. */
    public void basicState(boolean asleep, int battery) {
        band.on(2, 78, (b, command) -> b.push(StandInBand.msg(1, 2, 2, 78,
                4, StandInBand.msg(48, StandInBand.msg(1, 0, 2, battery, 3, 1, 4, asleep ? 1 : 0)))));
    }

    /** The sleep-protection window, in minutes of the day, as the settings store it. */
    public void sleepProtectionWindow(int startMinute, int endMinute) {
        LocalPrefs.Editor features = LocalPrefs.open(app, "features").edit();
        features.putInt("sleepProtectionStartMinute", startMinute);
        features.putInt("sleepProtectionEndMinute", endMinute);
        features.commit();
    }

    /** A registered band this app manages, Bluetooth granted, and the stand-in band on the socket. */
    public ServiceHarness registerBand() throws Exception {
        BandSocketHarness.seed(app, MAC, KEY);
        new OwnershipController(app).takeOver();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        socket = BandSocketHarness.attach(app, MAC, band);
        WeatherSourceHarness.register();
        return this;
    }

    /** Creates the service for each recorded start of it, as Android would, and delivers the starts. */
    public BandLiveService runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!BandLiveService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (controller == null) {
                controller = Robolectric.buildService(BandLiveService.class, intent).create();
            }
            controller.withIntent(intent).startCommand(0, ++starts);
        }
        return controller == null ? null : controller.get();
    }

    /** Waits until the service's session is open (its queue installed) and the band's first state came back. */
    public BandLiveService awaitSession() {
        BandLiveService service = runStartedServices();
        await(() -> service.commands != null && service.bandAsleep != null, 15_000);
        return service;
    }

    /** Binds the tile as the system does while its panel shows. */
    public BandTileService bindTile() {
        BandTileService tile = Robolectric.buildService(BandTileService.class).create().get();
        tile.onStartListening();
        return tile;
    }

    /** Sends a boot broadcast of that action to the app's receiver, as the system does. */
    public void boot(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idle();
    }

    /** Runs the main looper's due work. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after millis. */
    public static void await(BooleanSupplier condition, long millis) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("condition not met in " + millis + " ms");
            try {
                Thread.sleep(10);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    @Override
    public void close() {
        if (controller != null) controller.destroy();
        if (socket != null) socket.close();
        BandLiveService.instance = null;
    }
}
