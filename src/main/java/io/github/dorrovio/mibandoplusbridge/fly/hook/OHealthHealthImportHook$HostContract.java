package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * OHealth's data API as the import calls it through the host's loader: each call returns the
 * host's Observable, whose first item is awaited through a Proxy of the host's Observer.
 */
public final class OHealthHealthImportHook$HostContract {
    static final String API = "com.heytap.databaseengine.HealthDataApi";
    /** How long a host call may take before it is cancelled. */
    static final long TIMEOUT_MS = 15_000L;
    public final ClassLoader loader;
    public volatile String publishedAccount;
    /** The host's Disposable.dispose. */
    public final Method dispose;
    final Class<?> observer;

    public OHealthHealthImportHook$HostContract(ClassLoader loader) throws ClassNotFoundException, NoSuchMethodException {
        this.loader = loader;
        dispose = Class.forName("io.reactivex.disposables.Disposable", false, loader).getMethod("dispose");
        observer = Class.forName("io.reactivex.Observer", false, loader);
    }

    /** The host's data API, or null while it can't be had. */
    public Object api() {
        Context context = OHealthDeviceHook.hostContext;
        try {
            return context == null ? null
                    : Class.forName(API, false, loader).getMethod("get", Context.class).invoke(null, context);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    public List<?> readRows(Object api, String account, int type, String device, long start, long end, int mode,
            boolean merged, int limit) throws InterruptedException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object rows = first(api.getClass().getMethod("read", String.class, int.class, String.class, long.class,
                long.class, int.class, boolean.class, int.class)
                .invoke(api, account, type, device, start, end, mode, merged, limit));
        return rows == null ? List.of() : (List<?>) rows;
    }

    public void insertRows(Object api, int type, List<?> rows) throws InterruptedException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        first(api.getClass().getMethod("insert", int.class, List.class).invoke(api, type, rows));
    }

    public void deleteSport(int mode, long start, long end, Object api, String account, String device)
            throws InterruptedException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        deleteRows(api, 1004, account, device, mode, start, end);
    }

    /** Deletes the device's rows of the type within start..end (mode 0: any). */
    public void deleteRows(Object api, int type, String account, String device, int mode, long start, long end)
            throws InterruptedException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        first(api.getClass().getMethod("delete", int.class, String.class, String.class, int.class, long.class,
                long.class).invoke(api, type, account, device, mode, start, end));
    }

    public void syncCloud(int type, Object api) throws InterruptedException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        first(api.getClass().getMethod("sync", int.class).invoke(api, type));
    }

    /**
     * Subscribes to the host's Observable and waits for its first item (null when it completes
     * without one); an error fails the call, and after TIMEOUT_MS the subscription is cancelled and
     * disposed and a TimeoutException is thrown.
     */
    Object first(Object observable) throws InterruptedException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        OHealthHealthImportHook$HostContract$ProxyHandler handler = new OHealthHealthImportHook$HostContract$ProxyHandler();
        handler.subscription = new AtomicReference();
        handler.cancelled = new AtomicBoolean();
        handler.item = new AtomicReference();
        handler.latch = new CountDownLatch(1);
        handler.failed = new AtomicBoolean();
        handler.contract = this;
        Object proxy = Proxy.newProxyInstance(loader, new Class<?>[] {observer}, handler);
        observable.getClass().getMethod("subscribe", observer).invoke(observable, proxy);
        if (!handler.latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            handler.cancelled.set(true);
            Object upstream = handler.subscription.get();
            if (upstream != null) dispose.invoke(upstream);
            throw rethrow(new TimeoutException("OHEALTH_CALL_TIMEOUT"));
        }
        if (handler.failed.get()) throw new IllegalStateException("OHEALTH_CALL_FAILED");
        return handler.item.get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
