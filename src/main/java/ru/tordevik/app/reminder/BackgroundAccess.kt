/*
 * Detects devices whose vendors are known to kill background work, and sends the user once to a
 * settings screen where the app can be allowed to run. needsHelp depends only on the vendor match
 * and a persisted Prefs flag. open sets that flag first, then tries a vendor autostart screen, the
 * battery-optimisation list and the app details page in that order. It stops at the first one that
 * launches without throwing.
 */
package ru.tordevik.app.reminder

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import ru.tordevik.app.data.Prefs

/** Помощь обходу агрессивной фоновой экономии батареи. */
object BackgroundAccess {

    /** Вендоры с агрессивным киллом фона. */
    private val AGGRESSIVE = setOf(
        "xiaomi", "redmi", "poco", "huawei", "honor", "oppo",
        "realme", "oneplus", "vivo", "samsung", "meizu",
    )

    fun aggressiveOem(): Boolean {
        val m = Build.MANUFACTURER.lowercase()
        val b = Build.BRAND.lowercase()
        // Exact matches only, on either the lowercased manufacturer or the brand.
        return AGGRESSIVE.any { it == m || it == b }
    }

    fun batteryRestricted(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // True while the app is not on the system's battery-optimisation exemption list.
        return !pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * batteryRestricted is not consulted, so a device that is already exempt still counts as
     * needing help until open is called.
     */
    fun needsHelp(context: Context): Boolean =
        aggressiveOem() && !Prefs.backgroundHelped(context)

    /** Открыть OEM-экран автозапуска; иначе стандартные настройки. */
    fun open(context: Context) {
        // The flag is set before anything launches, so needsHelp turns false even if every intent
        // fails.
        Prefs.setBackgroundHelped(context, true)
        val intents = buildList {
            addAll(oemIntents())
            add(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}")))
        }
        for (i in intents) {
            // runCatching absorbs the failure when a component does not exist on this device, and
            // the loop moves on. If every intent fails, nothing is shown.
            if (runCatching { context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess)
                return
        }
    }

    /**
     * Builds an explicit intent for one component. The two-String signature leaves the platform's
     * Intent(action, Uri) call above untouched.
     */
    private fun Intent(pkg: String, cls: String) =
        Intent().setComponent(ComponentName(pkg, cls))

    /**
     * Keyed on the manufacturer only. Brand matches, "samsung" and "meizu" get an empty list and
     * fall through to the standard settings screens.
     */
    private fun oemIntents(): List<Intent> = when (Build.MANUFACTURER.lowercase()) {
        "huawei", "honor" -> listOf(
            Intent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            Intent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        )
        "xiaomi", "redmi", "poco" -> listOf(
            Intent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        )
        "oppo", "realme", "oneplus" -> listOf(
            Intent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            Intent("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        )
        "vivo" -> listOf(
            Intent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            Intent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
        )
        else -> emptyList()
    }
}
