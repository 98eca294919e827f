/*
 * Runnable that performs one onboarding action chosen by the constructor id, mostly by calling
 * straight into the onboarding activity. Ids 9 and 10 advance only if the activity is still alive
 * and on the expected step. Id 11 gathers environment facts (root, manager packages, Xposed API
 * classes, stored module receipts for each known target, and the manager provider's enabled
 * answer) and posts a combined status through the activity's main handler. Any other id registers
 * the device, takes native ownership if needed, starts the live service and requests a sync, then
 * posts the resulting error text back the same way.
 */
package io.github.dorrovio.mibandoplusbridge.fly.ui

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import io.github.dorrovio.mibandoplusbridge.fly.data.BandStateRepository
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds
import io.github.dorrovio.mibandoplusbridge.fly.data.ModuleReceiptStore
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService
import io.github.dorrovio.mibandoplusbridge.fly.service.EnvironmentTargets
import io.github.dorrovio.mibandoplusbridge.fly.service.`LsposedEnvironment$ProcessNameFilter` as ProcessNameFilter
import io.github.dorrovio.mibandoplusbridge.fly.service.`LsposedEnvironment$ProcessStatus` as ProcessStatus
import io.github.dorrovio.mibandoplusbridge.fly.service.`LsposedEnvironment$Status` as Status
import io.github.dorrovio.mibandoplusbridge.fly.service.`LsposedEnvironment$TargetStatus` as TargetStatus
import io.github.dorrovio.mibandoplusbridge.fly.service.OwnershipController
import io.github.dorrovio.mibandoplusbridge.fly.service.RootFreezeGuard
import java.util.Collections
import java.util.Comparator

class OnboardingActivityTask(private val classId: Byte) : Runnable {
    /**
     * Must be assigned before run, otherwise the lateinit read throws.
     */
    lateinit var activity: OnboardingActivity

    override fun run() {
        // Ids 0 to 8 map directly to activity calls; ids 5 and 7 both render step 6.
        when (classId.toInt()) {
            0 -> activity.goBack()

            1 -> activity.runEnvironmentCheck()

            2 -> activity.advance()

            3 -> {
                activity.importBinding("")
            }

            4 -> activity.confirmImport()

            5 -> activity.renderStep(6, true)

            6 -> activity.startAddToHealth()

            7 -> activity.renderStep(6, true)

            8 -> activity.finish()

            9 -> {
                // The state checks cover the activity having finished or moved to another step
                // between scheduling this task and running it.
                if (!activity.isFinishing && !activity.isDestroyed && activity.flow.`is`(OnboardingFlow.Step.ADD)) {
                    activity.advance()
                }
            }

            10 -> {
                if (!activity.isFinishing && !activity.isDestroyed && activity.flow.`is`(OnboardingFlow.Step.IMPORT)) {
                    activity.advance()
                }
            }

            11 -> {
                OwnershipController(activity)
                // Root availability is probed first and handed unchanged to the activity alongside
                // the status.
                val root = OwnershipController.probeRoot()

                // Falls back to the activity itself when no application context is available.
                val ctx = activity.applicationContext ?: activity

                // Either of the two manager package names counts as present; any lookup failure is
                // treated as absent.
                var managerPresent = false
                try {
                    ctx.packageManager.getPackageInfo("org.lsposed.manager", 0)
                    managerPresent = true
                } catch (_: PackageManager.NameNotFoundException) {
                } catch (_: RuntimeException) {
                }
                if (!managerPresent) {
                    try {
                        ctx.packageManager.getPackageInfo("org.lsposed.lspd", 0)
                        managerPresent = true
                    } catch (_: PackageManager.NameNotFoundException) {
                    } catch (_: RuntimeException) {
                    }
                }

                // Looks for the Xposed API classes in the thread's and the app's class loaders.
                var apiInLoader = false
                val classes = arrayOf(
                    "io.github.libxposed.api.XposedInterface",
                    "io.github.libxposed.api.XposedModule",
                    "de.robv.android.xposed.XposedBridge"
                )
                val tl = Thread.currentThread().contextClassLoader
                val al = RootFreezeGuard::class.java.classLoader

                // Each name is tried in the thread loader, then in the app loader, without running
                // static initializers; the first class found in either loader ends the whole
                // search.
                for (name in classes) {
                    if (tl != null) {
                        try {
                            Class.forName(name, false, tl)
                            apiInLoader = true
                            break
                        } catch (_: Throwable) {
                        }
                    }
                    if (al != null) {
                        try {
                            Class.forName(name, false, al)
                            apiInLoader = true
                            break
                        } catch (_: Throwable) {
                        }
                    }
                }

                try {
                    ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                } catch (_: PackageManager.NameNotFoundException) {
                } catch (_: RuntimeException) {
                }

                // Stays empty if the lookup fails or versionName is null, which switches off the
                // version comparison below.
                var installedVersion = ""
                try {
                    val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                    installedVersion = info.versionName ?: ""
                } catch (_: Exception) {
                }

                val bootId = MacIds.currentBootId(ctx)
                val now = System.currentTimeMillis()
                val highestReceipts = LinkedHashMap<String, MutableList<ModuleReceiptStore.Receipt?>>()
                val appCtx = ctx.applicationContext ?: ctx
                // MacIds.LOCK is held only while reading and parsing the stored list; the
                // filtering below runs outside it.
                val receipts = synchronized(MacIds.LOCK) {
                    MacIds.parseList(
                        LocalPrefs.open(appCtx, "module-receipts").getString("receipts", "")
                    )
                }
                // Every receipt for a known package is kept, not just one, grouped by package in
                // the order it was read.
                for (receipt in receipts) {
                    if (!EnvironmentTargets.isKnown(receipt.packageName)) continue
                    highestReceipts.computeIfAbsent(receipt.packageName) { mutableListOf<ModuleReceiptStore.Receipt?>() }.add(receipt)
                }

                var anyInitialized = false
                var anyFailed = false

                val targetStatuses = mutableListOf<TargetStatus>()
                // One TargetStatus is produced for each entry in EnvironmentTargets.ALL, with an
                // empty process list when no receipts exist for it.
                for (target in EnvironmentTargets.ALL) {
                    val processes = mutableListOf<ProcessStatus>()
                    for (receipt in highestReceipts.getOrDefault(target.packageName, Collections.emptyList())) {
                        val state: String
                        var age = 0L

                        // A receipt counts only for the current boot, the installed version and the last three days.
                        if (receipt == null) {
                            state = "NOT_SEEN"
                        } else if (bootId.isBlank() ||
                            bootId != receipt.bootId ||
                            (installedVersion.isNotBlank() && !receipt.moduleVersion.isNullOrBlank() && installedVersion != receipt.moduleVersion)
                        ) {
                            // A blank current boot id makes every receipt stale; a version
                            // mismatch counts only when both versions are non-blank, so installed
                            // 1.2 against receipt 1.1 is stale, but a receipt with no version
                            // passes.
                            state = "STALE"
                        } else if ((now - receipt.reportedAt).also { age = it } > 259_200_000L || age < -60_000L) {
                            // age is captured inside the condition: a receipt reported four days
                            // ago (345,600,000 ms) is stale, and so is one stamped more than a
                            // minute in the future (age below -60,000).
                            state = "STALE"
                        } else {
                            // A fresh receipt takes its normalized state, and a blank result falls
                            // back to NOT_SEEN.
                            val normalized = MacIds.normalizedState(receipt.state)
                            state = if (normalized.isBlank()) "NOT_SEEN" else normalized
                        }

                        // INITIALIZED, LOADED and INIT_FAILED all mark the module as having run;
                        // INIT_FAILED also sets the failure flag.
                        if ("INITIALIZED" == state || "LOADED" == state || "INIT_FAILED" == state) {
                            anyInitialized = true
                            if ("INIT_FAILED" == state) anyFailed = true
                        }

                        // Missing process names become empty strings, so the name tiebreak in the
                        // sort never compares nulls.
                        val processName = receipt!!.processName ?: ""
                        processes.add(ProcessStatus().apply {
                            this.processName = processName
                            this.state = state
                        })
                    }

                    // Processes are ordered by the rank ProcessNameFilter assigns for this target,
                    // with ties broken by name.
                    processes.sortWith(
                        Comparator.comparingInt<ProcessStatus> { ProcessNameFilter().also { rank -> rank.target = target }.applyAsInt(it) }
                            .thenBy { it.processName }
                    )

                    // Installation is checked separately from receipts, so a target can be
                    // installed with no processes, or have processes while reported as not
                    // installed.
                    var installed = false
                    try {
                        ctx.packageManager.getPackageInfo(target.packageName, 0)
                        installed = true
                    } catch (_: PackageManager.NameNotFoundException) {
                    } catch (_: RuntimeException) {
                    }

                    targetStatuses.add(TargetStatus().apply {
                        this.installed = installed
                        this.processes = processes.toList()
                    })
                }

                val enabledState = moduleEnabled(ctx, ctx.packageName)
                var moduleState: Int
                // The first matching case wins. Any running receipt gives 5 whatever the provider
                // says; otherwise an explicit false gives 2 and true gives 4; with no answer, 3
                // means neither a manager package nor an API class was found, else 1. Example:
                // provider unreachable, manager installed, no receipts gives 1.
                if (anyInitialized) moduleState = 5
                else if (enabledState == false) moduleState = 2
                else if (enabledState == true) moduleState = 4
                else if (!managerPresent && !apiInLoader) moduleState = 3
                else moduleState = 1

                val status = Status().apply {
                    targets = targetStatuses.toList()
                    this.moduleState = moduleState
                    initFailed = anyFailed
                }

                // Delivered through the activity's main handler, so onEnvironmentChecked runs
                // there rather than on the thread running this task.
                activity.main.post { activity.onEnvironmentChecked(status, root) }
                return
            }

            else -> {
                // Replaced only when one of the steps below throws.
                var error = ""
                try {
                    val ownership = OwnershipController(activity)
                    val stateRepository = BandStateRepository(activity)
                    // Steps run in order and stop at the first throw: root is required before
                    // registration, and takeOver is tried only when native ownership is not yet
                    // ready.
                    if (!OwnershipController.probeRoot()) throw OwnershipController.Failure("ROOT_REQUIRED")
                    stateRepository.registerDevice()
                    if (!ownership.nativeReady()) ownership.takeOver()
                    // Both conditions are checked again after the attempt, so a takeOver that
                    // returns without effect still fails here.
                    if (!stateRepository.isRegistered || !ownership.nativeReady()) throw IllegalStateException("NATIVE_OWNERSHIP_REQUIRED")
                    BandLiveService.start(activity)
                    val result = BandLiveService.requestSync(activity)
                    // Any sync answer other than ACCEPTED becomes the error text itself.
                    if ("ACCEPTED" != result) throw IllegalStateException(result)
                } catch (failure: Exception) {
                    // A Failure contributes its code. Other exceptions contribute their message, or
                    // their class name when the message is missing or empty.
                    error = if (failure is OwnershipController.Failure) failure.code else failure.message?.takeIf { it.isNotEmpty() } ?: failure.javaClass.name
                }
                // Copied into a val so the posted lambda captures a fixed value.
                val result = error
                activity.main.post { activity.onAddToHealthResult(result) }
                return
            }
        }

    }

    /**
     * Queries the manager's content provider with getModuleStatus, then isModuleEnabled, and takes
     * the first recognised boolean; if neither gives one, it falls back to the enabled-modules
     * list. Returns null for a blank package name or when nothing readable comes back, and the
     * caller then treats the state as unknown.
     */
    private fun moduleEnabled(context: Context, packageName: String?): Boolean? {
        if (packageName.isNullOrBlank()) return null
        val uri = Uri.parse("content://org.lsposed.manager.provider")
        for (method in arrayOf("getModuleStatus", "isModuleEnabled")) {
            val bundle: Bundle? = try {
                // Any failure, including a missing provider, yields a null bundle, and the next
                // method is tried.
                context.contentResolver.call(uri, method, packageName, null)
            } catch (_: Throwable) {
                null
            }
            val value = booleanValue(bundle, "enabled", "isEnabled", "moduleEnabled", "active")
            if (value != null) return value
        }
        val bundle: Bundle? = try {
            context.contentResolver.call(uri, "enabledModules", null, null)
        } catch (_: Throwable) {
            null
        }
        return containsModule(bundle, packageName)
    }

    /**
     * Returns the first key whose value converts: booleans as they are, numbers as true when
     * nonzero, and strings true or 1 and false or 0 ignoring case. An unconvertible value is
     * skipped so later keys still get a chance; for example, enabled set to yes and active set to
     * 1 gives true from active.
     */
    private fun booleanValue(bundle: Bundle?, vararg keys: String): Boolean? {
        if (bundle == null) return null
        for (key in keys) {
            if (!bundle.containsKey(key)) continue
            val value = when (val raw = bundle.get(key)) {
                is Boolean -> raw
                is Number -> raw.toInt() != 0
                is String -> when {
                    "true".equals(raw, ignoreCase = true) || "1" == raw -> true
                    "false".equals(raw, ignoreCase = true) || "0" == raw -> false
                    else -> null
                }
                else -> null
            }
            if (value != null) return value
        }
        return null
    }

    // Checks whether the package is listed among the enabled modules, in any of the shapes the manager may return.
    private fun containsModule(bundle: Bundle?, packageName: String): Boolean? {
        // A String array is searched directly, other collections compare each element's text, and
        // a string is split on whitespace or commas, so a.b, c.d yields two names.
        if (bundle == null) return null
        for (key in arrayOf("enabledModules", "modules", "enabled")) {
            if (!bundle.containsKey(key)) continue
            val value = when (val raw = bundle.get(key)) {
                is Array<*> -> if (raw.isArrayOf<String>()) raw.contains(packageName) else null
                is Collection<*> -> raw.any { packageName == it.toString() }
                is String -> if (raw.isBlank()) null else raw.split(Regex("[\\s,]+")).contains(packageName)
                else -> null
            }
            // Keys are tried in order; an absent, blank or unsupported value leaves the result
            // open for the next key, and null is returned if no key decides it.
            if (value != null) return value
        }
        return null
    }
}
