/*
 * A Binder that holds the ChazMeshService, so a client that binds to it can reach the service
 * object directly.
 */
package app.mesh;

import android.os.Binder;

import net.almelix.mesh.service.ChazMeshService;

public final class ServiceBinder extends Binder {

    public final ChazMeshService service;

    public ServiceBinder(ChazMeshService chazMeshService) {
        this.service = chazMeshService;
    }
}
