/*
 * Supplies values from a ChazMeshService by kind. Kind 1 restarts the route-announce coroutine.
 * Every other kind returns a copy of the service's transports map.
 */
package app.mesh;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import net.almelix.mesh.service.ChazMeshService;

public final class MeshSupplier implements Function0<Object> {
    public final int kind;
    public final ChazMeshService meshService;

    public MeshSupplier(ChazMeshService meshService, int kind) {
        this.kind = kind;
        this.meshService = meshService;
    }

    @Override
    public Object invoke() {
        switch (kind) {

            case 0: {
                // toMap copies the entries, so the returned map does not follow later changes to
                // transports.
                return MapsKt.toMap(meshService.transports);
            }

            case 1: {
                // Cancel the running job before launching a fresh one
                Job previousJob;
                previousJob = meshService.routeAnnounceJob;
                if (previousJob != null) {
                    previousJob.cancel(null);
                }
                // The new job is launched in the service's scope with default start and stored, so
                // the next call can cancel it.
                meshService.routeAnnounceJob = BuildersKt.launch(meshService.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new MeshServiceTask(meshService));
                return Unit.INSTANCE;
            }

            default:
                // Same as kind 0.
                return MapsKt.toMap(meshService.transports);
        }
    }
}
