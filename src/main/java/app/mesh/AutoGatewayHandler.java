package app.mesh;

import app.settings.ChazConfig;
import app.router.MeshRouter;

import net.almelix.mesh.service.ChazMeshService;

public final class AutoGatewayHandler implements f6.l_2 {
    public final ChazConfig settings;
    public final ChazMeshService meshService;

    public AutoGatewayHandler(ChazConfig settings, ChazMeshService meshService) {
        this.settings = settings;
        this.meshService = meshService;
    }

    @Override
    public Object e(Object input) {
        s5.i result = s5.i.a;
        boolean hasInternet = ((Boolean) input).booleanValue();
        ChazConfig s = this.settings;
        if (s.gatewayAutoDetect) {
            ChazMeshService ms = this.meshService;
            if (hasInternet) {
                MeshRouter router = ms.router;
                if (router == null || !router.running) {
                    ms.enableGateway();
                    ms.notifyListeners("INFO", "AUTO-GATEWAY: Internet detected → gateway ENABLED");
                    return result;
                }
            }
            if (!hasInternet) {
                MeshRouter router = ms.router;
                if (router != null && router.running && !s.gatewayEnabled) {
                    ms.disableGateway();
                    ms.notifyListeners("INFO", "AUTO-GATEWAY: Internet lost → gateway DISABLED");
                    return result;
                }
            }
        }
        return result;
    }
}
