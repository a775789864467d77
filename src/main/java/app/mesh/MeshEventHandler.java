/*
 * Handles two-argument events for a ChazMeshService by kind. Kind 0 reports an E2E key ratchet to
 * listeners. Any other kind passes an SMS to the service's cell D2D transport.
 */
package app.mesh;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import net.almelix.mesh.service.ChazMeshService;
import net.almelix.mesh.transport.cell.CellD2DTransport;

public final class MeshEventHandler implements Function2<Object, Object, Object> {
    public final int kind;
    public final ChazMeshService meshService;

    public MeshEventHandler(ChazMeshService meshService, int kind) {
        this.kind = kind;
        this.meshService = meshService;
    }

    @Override
    public Object invoke(Object input1, Object input2) {
        Unit result = Unit.INSTANCE;

        switch (kind) {

            case 0: {
                String ep = (String) input1;
                int ratchetCount = ((Integer) input2).intValue();
                // Only the first 8 characters of ep are shown, and a shorter ep appears whole.
                // Example: ep abcdef0123 with count 3 gives "E2E key ratcheted with abcdef01...
                // (ratchet #3)".
                meshService.notifyListeners("INFO", "E2E key ratcheted with " + StringsKt.take(ep, 8) + "... (ratchet #" + ratchetCount + ")");
                return result;
            }

            default: {
                String phoneNumber = (String) input1;
                String text = (String) input2;
                CellD2DTransport d2dTransport = meshService.getCellD2DTransport();
                // When no D2D transport is available, the SMS is dropped without notice and Unit
                // is still returned.
                if (d2dTransport != null) {
                    d2dTransport.onSmsReceived(phoneNumber, text);
                }
                return result;
            }
        }
    }
}
