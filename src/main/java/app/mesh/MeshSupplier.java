package app.mesh;

import net.almelix.mesh.service.ChazMeshService;

public final class MeshSupplier implements f6.a_2 {
    public final int supplierId;
    public final ChazMeshService meshService;

    public MeshSupplier(ChazMeshService meshService, int supplierId) {
        this.supplierId = supplierId;
        this.meshService = meshService;
    }

    @Override
    public Object c() {
        switch (supplierId) {

            case 0: {
                return t5.t_2.e(meshService.transports);
            }

            case 1: {
                // Cancel the running job before launching a fresh one
                n6.d1_2 previousJob;
                ChazMeshService service = meshService;
                previousJob = service.activeJob;
                if (previousJob != null) {
                    previousJob.d(null);
                }
                service.activeJob = n6.w_2.m(service.scope, null, new MeshServiceTask(service, null, 0), 3);
                return s5.i.a;
            }

            default:
                return t5.t_2.e(meshService.transports);
        }
    }
}
