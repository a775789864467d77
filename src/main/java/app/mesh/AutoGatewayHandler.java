/*
 * Turns the mesh service's gateway role on or off in response to connectivity reports. The
 * constructor stores a ChazConfig and a ChazMeshService. invoke takes a Boolean internet flag and
 * checks the config's auto-detect and gateway-enabled settings. It reads the service's router to
 * see whether a gateway is already running, and then either calls enableGateway or disableGateway
 * and sends an INFO notification, or changes nothing.
 */
package app.mesh;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.almelix.mesh.config.ChazConfig;
import net.almelix.mesh.routing.MeshRouter;

import net.almelix.mesh.service.ChazMeshService;

public final class AutoGatewayHandler implements Function1<Object, Object> {
    public final ChazConfig settings;
    public final ChazMeshService meshService;

    public AutoGatewayHandler(ChazConfig settings, ChazMeshService meshService) {
        this.settings = settings;
        this.meshService = meshService;
    }

    @Override
    public Object invoke(Object input) {
        Unit result = Unit.INSTANCE;
        // The input must be a non-null Boolean; any other value fails at this cast or unboxing
        // before any setting is read.
        boolean hasInternet = ((Boolean) input).booleanValue();
        // With auto-detect off, nothing changes and Unit is returned, whatever the flag says.
        if (settings.getGatewayAutoDetect()) {
            if (hasInternet) {
                MeshRouter router = meshService.router;
                // A missing router counts as not being a gateway, so enableGateway is called; if
                // the router is already a gateway, neither the call nor the notification happens.
                if (router == null || !router.isGateway()) {
                    meshService.enableGateway();
                    meshService.notifyListeners("INFO", "AUTO-GATEWAY: Internet detected → gateway ENABLED");
                    return result;
                }
            }
            if (!hasInternet) {
                MeshRouter router = meshService.router;
                // A gateway switched on in settings (getGatewayEnabled true) keeps running when
                // internet is lost; it is turned off only when that setting is false.
                if (router != null && router.isGateway() && !settings.getGatewayEnabled()) {
                    meshService.disableGateway();
                    meshService.notifyListeners("INFO", "AUTO-GATEWAY: Internet lost → gateway DISABLED");
                    return result;
                }
            }
        }
        return result;
    }
}
