package io.github.dorrovio.mibandoplusbridge.fly.service;

/** An app the module is scoped to: its package, its name as the user sees it, and whether the bridge needs it. */
public final class EnvironmentTargets$Target {
	public final String packageName;
	public final String label;
	public final boolean required;

	public EnvironmentTargets$Target(String packageName, String label, boolean required) {
		this.packageName = packageName;
		this.label = label;
		this.required = required;
	}
}
