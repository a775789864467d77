package app.mesh.ui

import databinding.MainBinding
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.ui.MainActivity

// Lazy initializers for MainActivity: kind 0 inflates the main layout binding,
// any other kind returns the application's component.
class MainViewFactory(private val activity: MainActivity, private val kind: Int) : f6.a_2 {
    override fun c(): Any? = when (kind) {
        0 -> {
            val binding = MainBinding.inflate(activity.layoutInflater)
            binding
        }
        else -> {
            val meshService = (activity.application as ChazApplication).configManager
            meshService
        }
    }
}
