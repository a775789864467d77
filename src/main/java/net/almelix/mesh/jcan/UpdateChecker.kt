package net.almelix.mesh.jcan

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "CHAZ-UpdateChecker"
private const val PREFS_NAME = "chaz_update_checker"
private const val KEY_LAST_CHECK = "last_check_time"
private const val KEY_DISMISSED_VERSION = "dismissed_version"
/**
 * 14,400,000 ms.
 */
private const val CHECK_INTERVAL_MS = 4 * 60 * 60 * 1000L  // 4 hours
/**
 * 86,400,000 ms.
 */
private const val DISMISS_COOLDOWN_MS = 24 * 60 * 60 * 1000L  // 24 hours

/**
 * UpdateChecker — checks for app updates from the JCAN backend.
 *
 * Usage:
 *   UpdateChecker.check(this, serverUrl, jcanKey, currentVersion)
 *
 * Behaviour:
 * - Fetches update info on an IO coroutine
 * - Compares semver of server version vs. local version
 * - Required updates: dialog cannot be dismissed, only "Update Now" works
 * - Optional updates: can be dismissed with "Later"; dismissal muted for 24h
 * - Check runs at most once per 4 hours (stored in SharedPreferences)
 */
object UpdateChecker {

    private var isDialogShowing = false

    /**
     * Check for updates.
     * Runs network call on IO dispatcher; shows dialog on main thread if needed.
     */
    fun check(activity: AppCompatActivity, serverUrl: String, apiKey: String, currentVersion: String) {
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The default of 0 means the first call always checks.
        val lastCheck = prefs.getLong(KEY_LAST_CHECK, 0L)

        // Throttle: only check once per 4 hours
        if (now - lastCheck < CHECK_INTERVAL_MS) {
            Log.d(TAG, "Skipping update check — last check ${(now - lastCheck) / 1000}s ago")
            return
        }

        if (isDialogShowing) return

        // This scope is not tied to the activity's lifecycle, so the activity can finish while the
        // request runs. The state check before the dialog is shown covers that case.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            try {
                val client  = JcanApiClient(serverUrl, apiKey)
                val update  = client.checkForUpdate()
                client.shutdown()

                // A null result returns before the last-check time is written, so the next call
                // checks again rather than waiting four hours. An exception skips the write the
                // same way.
                if (update == null) {
                    Log.d(TAG, "No update info from server")
                    return@launch
                }

                // Record that we checked
                prefs.edit().putLong(KEY_LAST_CHECK, now).apply()

                if (!isNewerVersion(currentVersion, update.version)) {
                    Log.d(TAG, "App is up to date ($currentVersion >= ${update.version})")
                    return@launch
                }

                // Check if this specific version was dismissed recently
                if (!update.required) {
                    val dismissedVersion = prefs.getString(KEY_DISMISSED_VERSION, null)
                    if (dismissedVersion == update.version) {
                        // Only the last dismissed version is remembered. Dismissing a newer
                        // version replaces it.
                        val dismissedAt = prefs.getLong("dismissed_at_$dismissedVersion", 0L)
                        // Dismissed 23h ago means skip; 25h ago means the dialog shows again.
                        if (now - dismissedAt < DISMISS_COOLDOWN_MS) {
                            Log.d(TAG, "Update ${update.version} dismissed — cooldown active")
                            return@launch
                        }
                    }
                }

                // Show the dialog on the main thread
                withContext(Dispatchers.Main) {
                    // Showing a dialog on a finishing or destroyed activity would fail, so the
                    // update is silently dropped here.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        showUpdateDialog(activity, update, prefs)
                    }
                }

            } catch (e: Exception) {
                Log.w(TAG, "Update check error: ${e.message}")
            }
        }
    }

    // ── Version comparison ───────────────────────────────────────────

    /**
     * Returns true if [remote] is a newer semver than [local].
     * Handles "2.0.0" vs "1.9.9" etc.
     */
    internal fun isNewerVersion(local: String, remote: String): Boolean {
        val l = parseVersion(local)
        val r = parseVersion(remote)
        for (i in 0 until 3) {
            val lv = l.getOrElse(i) { 0 }
            val rv = r.getOrElse(i) { 0 }
            if (rv > lv) return true
            if (rv < lv) return false
        }
        return false  // equal
    }

    /**
     * Non-digit suffixes are cut and non-numeric parts become 0. "v2.10.0-beta" gives [2, 10, 0],
     * and "rc1" gives 0.
     */
    private fun parseVersion(version: String): List<Int> =
        version.removePrefix("v").split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

    // ── Dialog ───────────────────────────────────────────────────────

    private fun showUpdateDialog(
        activity: AppCompatActivity,
        update: JcanApiClient.AppUpdate,
        prefs: android.content.SharedPreferences
    ) {
        // The flag is checked again because a dialog may have opened between the first check and
        // this point.
        if (isDialogShowing) return
        isDialogShowing = true

        val notes = if (update.releaseNotes.isNotEmpty())
            update.releaseNotes.joinToString("\n") { "• $it" }
        else
            "A new version is available."

        val dialog = AlertDialog.Builder(activity)
            .setTitle("Update Available — v${update.version}")
            .setMessage(
                "$notes\n\n" +
                "Current version: v${getAppVersion(activity)}"
            )
            .setCancelable(!update.required)  // required = can't back-out
            .setPositiveButton("Update Now") { d, _ ->
                isDialogShowing = false
                d.dismiss()
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl))
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to open download URL: ${e.message}")
                }
                // A required update stays on screen: it comes back once this dialog has gone
                if (update.required) activity.window.decorView.post { showUpdateDialog(activity, update, prefs) }
            }
            .setOnDismissListener {
                isDialogShowing = false
            }

        if (!update.required) {
            // Optional update — add Later button
            dialog.setNegativeButton("Later") { d, _ ->
                isDialogShowing = false
                d.dismiss()
                prefs.edit()
                    .putString(KEY_DISMISSED_VERSION, update.version)
                    .putLong("dismissed_at_${update.version}", System.currentTimeMillis())
                    .apply()
                Log.d(TAG, "Update ${update.version} dismissed by user")
            }
        }
        // Required updates have no Later button — only Update Now

        dialog.show()
        Log.i(TAG, "Showing update dialog for v${update.version} (required=${update.required})")
    }

    private fun getAppVersion(context: Context): String {
        return try {
            // A null versionName also falls back to "unknown".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
        } catch (e: Exception) { "unknown" }
    }
}
