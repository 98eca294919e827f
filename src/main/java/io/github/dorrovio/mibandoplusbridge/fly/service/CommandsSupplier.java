/*
 * Returns the owning service's commands field as it stands each time get is called.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import java.util.function.Supplier;

/** Supplies the service's {@code commands}. */
public final class CommandsSupplier implements Supplier {
    public BandLiveService owner;

    @Override public Object get() {
        return owner.commands;
    }
}
