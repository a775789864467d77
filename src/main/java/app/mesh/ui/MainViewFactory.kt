package app.mesh.ui

import net.almelix.mesh.databinding.ActivityMainBinding
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.ui.MainActivity

// Lazy initializers for MainActivity: kind 0 inflates the main layout binding,
// any other kind returns the application's settings store.
class MainViewFactory(private val activity: MainActivity, private val kind: Int) : () -> Any? {
    /**
     * Returns Any?, so each caller must cast to the type its kind produces.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val binding = ActivityMainBinding.inflate(activity.layoutInflater)
            binding
        }
        else -> {
            // The cast assumes the application class is ChazApplication.
            val configManager = (activity.application as ChazApplication).configManager
            configManager
        }
    }
}
