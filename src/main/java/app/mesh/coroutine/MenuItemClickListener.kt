package app.mesh.coroutine

import android.content.DialogInterface
import android.content.Intent
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import app.mesh.ui.DialogClickHandler
import net.almelix.mesh.ui.DashboardActivity
import net.almelix.mesh.ui.DebugActivity
import net.almelix.mesh.ui.EventLogActivity
import net.almelix.mesh.ui.GatewayActivity
import net.almelix.mesh.ui.MainActivity
import net.almelix.mesh.ui.OnboardDeviceActivity
import net.almelix.mesh.ui.RoutesActivity
import net.almelix.mesh.ui.SettingsActivity
import net.almelix.mesh.ui.SignalChartActivity
import net.almelix.mesh.ui.TestSuiteActivity

/** The Advanced menu's 13 entries (DialogClickHandler kind 1); the last asks for the password change. */
class MenuItemClickListener(val activity: MainActivity, val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val screen = when (which) {
            0 -> OnboardDeviceActivity::class.java
            1, 2, 3, 4 -> SettingsActivity::class.java
            5 -> GatewayActivity::class.java
            6 -> DashboardActivity::class.java
            7 -> TestSuiteActivity::class.java
            8 -> DebugActivity::class.java
            9 -> RoutesActivity::class.java
            10 -> SignalChartActivity::class.java
            11 -> EventLogActivity::class.java
            else -> null
        }
        if (screen != null) {
            activity.startActivity(Intent(activity, screen))
            return
        }
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 16) }
        val oldPass = EditText(activity).apply { hint = "Current password"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val newPass = EditText(activity).apply { hint = "New password (6+ characters)"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        layout.addView(oldPass)
        layout.addView(newPass)
        AlertDialog.Builder(activity)
            .setTitle("Change Advanced Password")
            .setView(layout)
            .setPositiveButton("Change", DialogClickHandler(oldPass, activity, newPass, 2))
            .setNegativeButton("Cancel", null)
            .show()
    }
}
