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

    public final ArrayList networks;

    public JoinNetworkDialogListener(Spinner spinner, EditText networkIdInput, EditText passphraseInput, ArrayList networkList, MainActivity mainActivity) {
        this.spinner = spinner;
        this.networkIdInput = networkIdInput;
        this.passphraseInput = passphraseInput;
        this.networks = networkList;
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int selected = this.spinner.getSelectedItemPosition();
        String networkId = this.networkIdInput.getText().toString().trim();
        String passphrase = this.passphraseInput.getText().toString();
        if (passphrase.length() == 0) {
            passphrase = "chaz-mesh-default";
        }
        String networkPassphrase = passphrase;
        ArrayList networkList = this.networks;
        if (selected > 0) {
            networkId = (String) networkList.get(selected);
        }
        if (networkId.length() == 0) {
            return;
        }
        Triple parsed = ChazConfig.Companion.parseNetworkId(networkId);
        MainActivity mainActivity = this.activity;
        if (parsed == null) {
            Toast.makeText(mainActivity, "Invalid network ID format.\nUse: NAME-16to31-0to255", 1).show();
            return;
        }
        String networkName = (String) parsed.getFirst();
        int secondOctet = ((Number) parsed.getSecond()).intValue();
        int thirdOctet = ((Number) parsed.getThird()).intValue();
        String androidId = Settings.Secure.getString(mainActivity.getContentResolver(), "android_id");
        if (androidId == null) {
            androidId = "unknown";
        }
        int nodeLastOctet = androidId.hashCode() & 255;
        if (nodeLastOctet < 2) {
            nodeLastOctet += 2;
        } else if (nodeLastOctet > 254) {
            nodeLastOctet = 254;
        }
        mainActivity.getConfigStore().update(new ProfileNameUpdate(secondOctet, thirdOctet, nodeLastOctet, networkName, networkPassphrase));
        Toast.makeText(mainActivity, "Joined: " + mainActivity.getConfigStore().getConfig().getNodeFullId() + "\nIP: " + mainActivity.getConfigStore().getConfig().getMeshIp(), 1).show();
        ChazMeshService meshService = mainActivity.meshService;
        if (meshService != null) {
            MeshState runningState = MeshState.RUNNING;
            if (meshService.getState().getValue() == runningState) {
                Intent intent = new Intent(mainActivity, (Class<?>) ChazMeshService.class);
                intent.setAction("net.almelix.mesh.STOP");
                mainActivity.startService(intent);
                kotlinx.coroutines.BuildersKt.launch(mainActivity.scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new MainActivityCoroutine(mainActivity));
            }
        }
    }
}
