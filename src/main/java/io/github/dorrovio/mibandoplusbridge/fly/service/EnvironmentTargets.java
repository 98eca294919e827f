/*
 * Fixed, ordered list of four target packages, each with a display label and a flag. isKnown
 * returns true only when the given name equals a target's package name. It returns false for null
 * or when nothing matches.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import java.util.List;

public abstract class EnvironmentTargets {
	public static final List<EnvironmentTargets$Target> ALL;
	private static final EnvironmentTargets$Target MI_HEALTH = new EnvironmentTargets$Target("com.mi.health", "小米运动健康", true);
	private static final EnvironmentTargets$Target OPPO_HEALTH = new EnvironmentTargets$Target("com.heytap.health", "OPPO 健康", true);
	private static final EnvironmentTargets$Target DEVICES = new EnvironmentTargets$Target("com.heytap.mydevices", "设备空间", true);
	private static final EnvironmentTargets$Target ALARM = new EnvironmentTargets$Target("com.coloros.alarmclock", "时钟", false);

	static {
		List<EnvironmentTargets$Target> of;
		List.of(MI_HEALTH, OPPO_HEALTH, DEVICES);
		// List.of gives an immutable list, so ALL cannot be changed at run time.
		of = List.of(MI_HEALTH, OPPO_HEALTH, DEVICES, ALARM);
		ALL = of;
	}

	public static boolean isKnown(String packageName) {
		EnvironmentTargets$Target match = null;
		if (packageName != null) {
			for (EnvironmentTargets$Target target : ALL) {
				if (target.packageName.equals(packageName)) {
					match = target;
					break;
				}
			}
		}
		return match != null;
	}
}
