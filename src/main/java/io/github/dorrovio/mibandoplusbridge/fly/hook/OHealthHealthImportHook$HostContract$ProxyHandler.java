/*
 * Acts as the invocation handler behind a dynamic proxy that receives reactive-stream observer
 * callbacks. It records the subscription, keeps only the first item and flags errors. It counts
 * down a shared latch on any item, error or completion, so a waiting thread can then read the item
 * and error fields. If cancellation was already requested when onSubscribe arrives, it disposes
 * the subscription at once through the contract's dispose method. Object methods are answered by
 * identity.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("ManualMinMaxCalculation")
    public final class OHealthHealthImportHook$HostContract$ProxyHandler implements InvocationHandler {
        public AtomicReference subscription;
        public AtomicBoolean cancelled;
        public AtomicReference item;
        public CountDownLatch latch;
        public AtomicBoolean failed;
        public OHealthHealthImportHook$HostContract contract;

        /**
         * Dispatch is by method name alone, so any overloads sharing one of these names take the
         * same branch.
         */
        @Override public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
            OHealthHealthImportHook$HostContract handler = contract;
            AtomicReference upstream = subscription;
            AtomicBoolean stop = cancelled;
            AtomicReference latest = item;
            CountDownLatch done = latch;
            AtomicBoolean error = failed;
            switch (method.getName()) {
                case "onSubscribe":
                    // The subscription is stored before the cancel check, so it stays recorded
                    // even when it is disposed right away.
                    upstream.set(args[0]);
                    if (stop.get())
                        handler.dispose.invoke(args[0]);
                    return null;
                case "onNext":
                    // compareAndSet keeps the first item only; later items are dropped but still
                    // count the latch down.
                    latest.compareAndSet(null, args[0]);
                    done.countDown();
                    return null;
                case "onError":
                    // The error flag is set before the countdown, so a thread released by the
                    // latch already sees it.
                    error.set(true);
                    done.countDown();
                    return null;
                case "onComplete":
                    done.countDown();
                    return null;
                case "equals":
                    // Identity equals and identityHashCode agree with each other, so the proxy
                    // behaves consistently as a map key or set member.
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "OplusBandReadObserver";
                default:
                    // Any other observer method fails loudly instead of being silently ignored.
                    throw new UnsupportedOperationException("IMPORT_OBSERVER_METHOD");
            }
        }
    }
