/*
 * Location listener whose behaviour is chosen by kind. Kind 0 treats the target as the mesh
 * service: it stores the new fix there and forwards it to the service's cloud relay when one
 * exists. Any other kind treats the target as a cloud relay and passes the fix to its static
 * onGpsFix handler. The target object must match the kind, or the cast throws.
 */
package app.mesh;

import android.location.Location;
import android.location.LocationListener;

import kotlin.jvm.internal.Intrinsics;

import net.almelix.mesh.service.ChazMeshService;
import net.almelix.mesh.transport.cloud.CloudRelayTransport;

public final class LocationCallback implements LocationListener {

    public final int kind;

    public final Object target;

    public LocationCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLocationChanged(Location location) {
        switch (this.kind) {
            case 0:
                // The service keeps the latest fix and passes it on to the cloud relay.
                Intrinsics.checkNotNullParameter((ChazMeshService) this.target, "this$0");
                Intrinsics.checkNotNullParameter(location, "location");
                ChazMeshService chazMeshService = (ChazMeshService) this.target;
                chazMeshService.lastLocation = location;
                CloudRelayTransport cloudRelayTransport = chazMeshService.cloudRelayTransport;
                // When no relay is set, the fix is still kept in lastLocation, so a later consumer
                // can read it.
                if (cloudRelayTransport != null) {
                    cloudRelayTransport.updateLocation(location);
                    break;
                }
                break;
            default:
                // Every kind other than 0 lands here, so an unexpected kind paired with a service
                // target fails the cast.
                CloudRelayTransport.onGpsFix((CloudRelayTransport) this.target, location);
                break;
        }
    }
}
