/*
 * Handles the JOIN button of the Join Network dialog: it picks a preset or typed network ID,
 * parses it into a name and two subnet octets, derives this device's last address octet and saves
 * all of it to the config store. If the mesh service is running, it is then stopped and
 * MainActivityCoroutine is launched.
 */
package app.mesh.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.almelix.mesh.service.ChazMeshService;
import net.almelix.mesh.ui.MainActivity;

import app.mesh.MainActivityCoroutine;
import net.almelix.mesh.service.MeshState;

import net.almelix.mesh.config.ChazConfig;

import kotlin.Triple;

public final class JoinNetworkDialogListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public final Spinner spinner;
    public final EditText networkIdInput;

    public final EditText passphraseInput;

    /**
     * Spinner's item list; position 0 holds a placeholder, so only positions above 0 name a
     * preset.
     */
    public final ArrayList networks;

    public JoinNetworkDialogListener(Spinner spinner, EditText networkIdInput, EditText passphraseInput, ArrayList networks, MainActivity activity) {
        this.spinner = spinner;
        this.networkIdInput = networkIdInput;
        this.passphraseInput = passphraseInput;
        this.networks = networks;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int selected = this.spinner.getSelectedItemPosition();
        String networkId = this.networkIdInput.getText().toString().trim();
        String passphrase = this.passphraseInput.getText().toString();
        // An empty passphrase falls back to a fixed default; whitespace is kept, unlike the
        // network ID, which is trimmed.
        if (passphrase.length() == 0) {
            passphrase = "chaz-mesh-default";
        }
        // A chosen preset overrides whatever was typed into the manual field.
        if (selected > 0) {
            networkId = (String) networks.get(selected);
        }
        // With neither a preset nor typed text the click does nothing and the dialog just closes.
        if (networkId.length() == 0) {
            return;
        }
        // parseNetworkId returns null for an ID it rejects, which is reported together with the
        // expected format.
        Triple parsed = ChazConfig.Companion.parseNetworkId(networkId);
        if (parsed == null) {
            Toast.makeText(activity, "Invalid network ID format.\nUse: NAME-16to31-0to255", Toast.LENGTH_LONG).show();
            return;
        }
        String networkName = (String) parsed.getFirst();
        int secondOctet = ((Number) parsed.getSecond()).intValue();
        int thirdOctet = ((Number) parsed.getThird()).intValue();
        String androidId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
        if (androidId == null) {
            androidId = "unknown";
        }
        // The android_id hash is masked to 0..255 and then kept in 2..254: 0 becomes 2, 1 becomes
        // 3, 255 becomes 254, and 2..254 pass unchanged. The same android_id always yields the
        // same octet.
        int nodeLastOctet = androidId.hashCode() & 255;
        if (nodeLastOctet < 2) {
            nodeLastOctet += 2;
        } else if (nodeLastOctet > 254) {
            nodeLastOctet = 254;
        }
        activity.getConfigStore().update(new ProfileNameUpdate(secondOctet, thirdOctet, nodeLastOctet, networkName, passphrase));
        Toast.makeText(activity, "Joined: " + activity.getConfigStore().getConfig().getNodeFullId() + "\nIP: " + activity.getConfigStore().getConfig().getMeshIp(), Toast.LENGTH_LONG).show();
        ChazMeshService meshService = activity.meshService;
        if (meshService != null) {
            // Only a running service is touched: the stop intent is sent first, then
            // MainActivityCoroutine is launched on the activity's scope; otherwise the new
            // settings are only saved.
            if (meshService.getState().getValue() == MeshState.RUNNING) {
                Intent intent = new Intent(activity, (Class<?>) ChazMeshService.class);
                intent.setAction(ChazMeshService.ACTION_STOP);
                activity.startService(intent);
                kotlinx.coroutines.BuildersKt.launch(activity.scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new MainActivityCoroutine(activity));
            }
        }
    }
}
