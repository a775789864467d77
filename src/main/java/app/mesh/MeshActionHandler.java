/*
 * Dispatches single-argument actions by kind, with actionTarget holding the object the chosen
 * action needs. That object is a ChazMeshService for the session notice, a
 * ConversationListActivity for opening a chat, a QrScannerActivity for scanned barcodes, or a byte
 * array for DHCP option handling; other kinds expect a LoRaTransport. e casts both actionTarget
 * and input to the types its branch expects, so the kind given at construction must match the
 * target passed with it.
 */
package app.mesh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.mlkit.vision.barcode.common.Barcode;

import ui.QrScannerActivity;

import java.util.Iterator;
import java.util.List;

import net.almelix.mesh.data.ConversationEntity;
import net.almelix.mesh.network.ChazDhcpServer;
import net.almelix.mesh.service.ChazMeshService;
import net.almelix.mesh.transport.lora.LoRaTransport;
import net.almelix.mesh.ui.ChatActivity;
import net.almelix.mesh.ui.ConversationListActivity;

public final class MeshActionHandler implements f6.l_2 {

    public final int kind;
    public final Object actionTarget;

    public MeshActionHandler(int kind, Object actionTarget) {
        this.kind = kind;
        this.actionTarget = actionTarget;
    }

    @Override
    public Object e(Object input) {
        s5.i result = s5.i.a;
        switch (kind) {

            case 0: {
                // Announces the new session to the service's listeners at INFO level and returns
                // the shared result.
                ChazMeshService outer = (ChazMeshService) actionTarget;
                String peerId = (String) input;
                outer.notifyListeners("INFO", "E2E session established with " + m6.g_2.K(8, peerId) + "...");
                return result;
            }

            case 1: {
                ConversationListActivity outer = (ConversationListActivity) actionTarget;
                ConversationEntity conv = (ConversationEntity) input;
                g6.j_2.f(conv, "conversation");
                Intent intent = new Intent((Context) outer, (Class<?>) ChatActivity.class);
                // The intent carries either groupId and groupName or peerId and peerName, never
                // both pairs.
                if (conv.isGroup()) {
                    intent.putExtra("groupId", m6.g_2.A(conv.getConversationId(), "group-"));
                    intent.putExtra("groupName", conv.getDisplayName());
                } else {
                    intent.putExtra("peerId", conv.getConversationId());
                    intent.putExtra("peerName", conv.getDisplayName());
                }
                outer.startActivity(intent);
                return result;
            }

            // Case 2 (a provisioning profile applied to the settings) stands in ProvisioningPayload.applyTo

            case 3: {
                QrScannerActivity outer = (QrScannerActivity) actionTarget;
                // Only the first barcode carrying a provisioning link is handled
                Iterator it = ((List<Barcode>) input).iterator();
                while (it.hasNext()) {
                    Barcode barcode = (Barcode) it.next();
                    String rawValue = barcode.getRawValue();
                    if (rawValue == null || !m6.o_2.m(rawValue, "chaz://provision/", false)) {
                        continue;
                    }
                    // scanned is set and the loop stops at this barcode even when no host activity
                    // is reachable; in that case nothing is posted to the UI thread.
                    outer.scanned = true;
                    Log.i("CHAZ-QrScanner", "QR scanned: " + m6.g_2.K(40, rawValue) + "...");
                    z1.p_2 host = outer.J0;
                    Activity activity = null;
                    if (host != null) {
                        activity = host.c;
                    }
                    if (activity != null) {
                        // runOnUiThread runs the action at once when already on the UI thread and
                        // queues it otherwise.
                        activity.runOnUiThread(new androidx.room.z_2(outer, 13, rawValue));
                    }
                    break;
                }
                return result;
            }

            case 4: {
                byte[] baseQuery = (byte[]) actionTarget;
                Integer optOut = (Integer) input;
                // Returns applyOption's value rather than the shared result, unlike cases 0, 1 and
                // 3.
                return ChazDhcpServer.applyOption(optOut, baseQuery);
            }

            default:
                // Returns whatever handleIncomingFrame yields for the raw frame in input.
                return LoRaTransport.handleIncomingFrame((LoRaTransport) actionTarget, (byte[]) input);
        }
    }
}
