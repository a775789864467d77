package app.mesh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import net.almelix.mesh.service.ChazMeshService

/**
 * The service's route-announcement loop: announces at once, then every
 * effective announce interval. MeshSupplier(…, 1) restarts it when the route table changes.
 */
class MeshServiceTask(private val service: ChazMeshService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            service.announceRoutes()
            delay(service.config.effectiveRouteAnnounceMs)
        }
    }
}
