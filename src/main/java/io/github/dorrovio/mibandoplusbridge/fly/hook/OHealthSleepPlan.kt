package io.github.dorrovio.mibandoplusbridge.fly.hook

/** OHealth's sleep plan. First form: a night's bedtime and how many sync snapshots interrupted it. */
class OHealthSleepPlan {
    class Night(val bedtimeMs: Long, val snapshots: Int)
}
