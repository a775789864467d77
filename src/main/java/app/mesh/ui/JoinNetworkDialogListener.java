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

    public JoinNetworkDialogListener(Spinner spinner, EditText editText, EditText editText2, ArrayList arrayList, MainActivity mainActivity) {
        this.spinner = spinner;
        this.networkIdInput = editText;
        this.passphraseInput = editText2;
        this.networks = arrayList;
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int selectedItemPosition = this.spinner.getSelectedItemPosition();
        String strF = this.networkIdInput.getText().toString().trim();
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
        Triple parsed = ChazConfig.Companion.parseNetworkId(strF);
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
