package net.almelix.mesh.ui

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.mesh.ui.ServiceBinder
import net.almelix.mesh.databinding.ActivityRoutesBinding
import net.almelix.mesh.service.ChazMeshService

/** The router's route table: destination, next hop, hops, quality, gateway. */
class RoutesActivity : AppCompatActivity() {
    lateinit var binding: ActivityRoutesBinding
    var meshService: ChazMeshService? = null
    var serviceBound = false
    private val connection = ServiceBinder(this, ServiceBinder.D_ROUTES)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRoutesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.buttonBack.setOnClickListener { finish() }
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }

    companion object {
        fun updateUi(activity: RoutesActivity) {
            val routes = activity.meshService?.router?.getRoutes() ?: emptyMap()
            activity.binding.textRouteCount.text = "Routes: ${routes.size}"
            activity.binding.layoutRouteList.removeAllViews()
            for (route in routes.values) {
                val row = TextView(activity)
                val gateway = if (route.isGateway) " [GW]" else ""
                row.text = "${route.destinationName.ifEmpty { route.destinationId }} ${route.meshIp} via ${route.nextHopId} " +
                    "hops ${route.hopCount} q ${(route.qualityScore * 100).toInt()}%$gateway"
                activity.binding.layoutRouteList.addView(row)
            }
        }
    }
}
