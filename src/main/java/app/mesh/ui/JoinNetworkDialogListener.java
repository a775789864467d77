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
import app.mesh.MeshState;

import app.network.NetworkIdParser;

import app.settings.ChazConfig;

import app.text.StringOutlines;
import app.util.Outlines;

import kotlin.Triple;

public final class JoinNetworkDialogListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public final Spinner spinner;
    public final EditText networkIdInput;

    public final EditText passphraseInput;

    public final ArrayList networks;

    public JoinNetworkDialogListener(Spinner spinner, EditText editText, EditText editText2, ArrayList arrayList, MainActivity mainActivity) {
        this.spinner = spinner;
        this.networkIdInput = editText;
        this.passphraseInput = editText2;
        this.networks = arrayList;
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int marker = MainActivity.INIT_MARKER;
        int selectedItemPosition = this.spinner.getSelectedItemPosition();
        String strF = Outlines.textOf(this.networkIdInput);
        String string = this.passphraseInput.getText().toString();
        if (string.length() == 0) {
            string = "chaz-mesh-default";
        }
        String strE = string;
        ArrayList arrayList = this.networks;
        if (selectedItemPosition > 0) {
            strF = (String) arrayList.get(selectedItemPosition);
        }
        if (strF.length() == 0) {
            return;
        }
        List list = ChazConfig.nodeCallsigns;
        Triple parsed = NetworkIdParser.parse(strF);
        MainActivity mainActivity = this.activity;
        if (parsed == null) {
            Toast.makeText(mainActivity, "Invalid network ID format.\nUse: NAME-16to31-0to255", 1).show();
            return;
        }
        String str = (String) parsed.getFirst();
        int iIntValue = ((Number) parsed.getSecond()).intValue();
        int iIntValue2 = ((Number) parsed.getThird()).intValue();
        String string2 = Settings.Secure.getString(mainActivity.getContentResolver(), "android_id");
        if (string2 == null) {
            string2 = "unknown";
        }
        int iHashCode = string2.hashCode() & 255;
        if (iHashCode < 2) {
            iHashCode += 2;
        } else if (iHashCode > 254) {
            iHashCode = 254;
        }
        mainActivity.getConfigStore().update(new ProfileNameUpdate(iIntValue, iIntValue2, iHashCode, str, strE));
        Toast.makeText(mainActivity, StringOutlines.concat4("Joined: ", mainActivity.getConfigStore().getConfig().getNodeLabel(), "\nIP: ", mainActivity.getConfigStore().getConfig().getNodeAddress()), 1).show();
        ChazMeshService meshService = mainActivity.meshService;
        if (meshService != null) {
            MeshState runningState = MeshState.RUNNING;
            if (meshService.stateFlow.state.getValue() == runningState) {
                Intent intent = new Intent(mainActivity, (Class<?>) ChazMeshService.class);
                intent.setAction("net.almelix.mesh.STOP");
                mainActivity.startService(intent);
                n6.w_2.m(mainActivity.scope, null, new MainActivityCoroutine(mainActivity, null, 3), 3);
            }
        }
    }
}
