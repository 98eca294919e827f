/*
 * Stand-in for libxposed API 101's XposedModule (not served by a registry): the base of a module's
 * entry class, which the host creates and attaches to its framework.
 */
package io.github.libxposed.api;

public abstract class XposedModule extends XposedInterfaceWrapper implements XposedModuleInterface {
}
