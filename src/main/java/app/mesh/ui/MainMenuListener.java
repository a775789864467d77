package app.mesh.ui;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import net.almelix.mesh.R;
import net.almelix.mesh.service.ChazMeshService;
import net.almelix.mesh.ui.AiChatActivity;
import net.almelix.mesh.ui.CellularActivity;
import net.almelix.mesh.ui.CommsActivity;
import net.almelix.mesh.ui.MainActivity;
import net.almelix.mesh.ui.PeersActivity;

import net.almelix.mesh.service.MeshState;

import net.almelix.mesh.config.ChazConfig;

import kotlin.jvm.internal.Intrinsics;

public final class MainMenuListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainMenuListener(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                ChazMeshService meshService = mainActivity.meshService;
                if (meshService != null) {
                    MeshState runningState = MeshState.RUNNING;
                    if (meshService.getState().getValue() == runningState) {
                        Intent intent = new Intent(mainActivity, (Class<?>) ChazMeshService.class);
                        intent.setAction("net.almelix.mesh.STOP");
                        mainActivity.startService(intent);
                        mainActivity.getBinding().buttonStartStop.setText("Start Mesh");
                        mainActivity.getBinding().buttonStartStop.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(mainActivity, R.color.primary)));
                        return;
                    }
                    Intent intent2 = new Intent(mainActivity, (Class<?>) ChazMeshService.class);
                    intent2.setAction("net.almelix.mesh.START");
                    ContextCompat.startForegroundService(mainActivity, intent2);
                    mainActivity.getBinding().buttonStartStop.setText("Stop Mesh");
                    mainActivity.getBinding().buttonStartStop.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(mainActivity, R.color.error)));
                    return;
                }
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                MainActivity mainActivity3 = this.activity;
                ChazConfig chazConfigA = mainActivity3.getConfigStore().getConfig();
                LinearLayout linearLayout = new LinearLayout(mainActivity3);
                linearLayout.setOrientation(1);
                linearLayout.setPadding(48, 32, 48, 16);
                TextView textView = new TextView(mainActivity3);
                textView.setText("Current: " + chazConfigA.getNetworkId());
                textView.setTextColor(ContextCompat.getColor(mainActivity3, R.color.primary));
                textView.setTextSize(14.0f);
                textView.setTypeface(Typeface.MONOSPACE);
                linearLayout.addView(textView);
                TextView textView2 = new TextView(mainActivity3);
                String nodeAddress = chazConfigA.getMeshIp();
                StringBuilder sb = new StringBuilder();
                sb.append("172.");
                final int networkSecondOctet = chazConfigA.getNetworkSecondOctet();
                sb.append(networkSecondOctet);
                sb.append(".");

                final int networkThirdOctet = chazConfigA.getNetworkThirdOctet();
                sb.append(networkThirdOctet);
                sb.append(".0/24");
                String string = sb.toString();
                textView2.setText("IP: " + nodeAddress + " | Subnet: " + string);
                textView2.setTextColor(ContextCompat.getColor(mainActivity3, R.color.textSecondary));
                textView2.setTextSize(11.0f);
                textView2.setTypeface(Typeface.MONOSPACE);
                textView2.setPadding(0, 0, 0, 24);
                linearLayout.addView(textView2);
                TextView textView3 = new TextView(mainActivity3);
                textView3.setText("Join Preset Network:");
                textView3.setTextColor(ContextCompat.getColor(mainActivity3, R.color.textSecondary));
                textView3.setTextSize(12.0f);
                linearLayout.addView(textView3);
                Spinner spinner = new Spinner(mainActivity3);
                ArrayList arrayListZ = new ArrayList(ChazConfig.Companion.getPRESET_NETWORKS());
                arrayListZ.add(0, "-- Select --");
                ArrayAdapter arrayAdapter = new ArrayAdapter(mainActivity3, android.R.layout.simple_spinner_item, arrayListZ);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(arrayAdapter);
                linearLayout.addView(spinner);
                TextView textView4 = new TextView(mainActivity3);
                textView4.setText("\n— OR Manual Network —");
                textView4.setTextColor(ContextCompat.getColor(mainActivity3, R.color.textSecondary));
                textView4.setTextSize(12.0f);
                linearLayout.addView(textView4);
                EditText editText = new EditText(mainActivity3);
                editText.setHint("Network ID (e.g., MYNET-16-50)");
                editText.setTextColor(ContextCompat.getColor(mainActivity3, R.color.primary));
                editText.setTextSize(13.0f);
                editText.setTypeface(Typeface.MONOSPACE);
                editText.setInputType(1);
                linearLayout.addView(editText);
                EditText editText2 = new EditText(mainActivity3);
                editText2.setHint("Network Passphrase");
                editText2.setTextColor(ContextCompat.getColor(mainActivity3, R.color.primary));
                editText2.setTextSize(13.0f);
                editText2.setTypeface(Typeface.MONOSPACE);
                editText2.setInputType(129);
                linearLayout.addView(editText2);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity3);
                dialogBuilder.setTitle("Join Network");
                dialogBuilder.setView(linearLayout);
                dialogBuilder.setPositiveButton("JOIN", new JoinNetworkDialogListener(spinner, editText, editText2, arrayListZ, mainActivity3));
                dialogBuilder.setNegativeButton("Cancel", null);
                dialogBuilder.show();
                return;
            case 2:
                MainActivity mainActivity4 = this.activity;
                mainActivity4.startActivity(new Intent(mainActivity4, (Class<?>) PeersActivity.class));
                return;
            case 3:
                MainActivity mainActivity5 = this.activity;
                mainActivity5.startActivity(new Intent(mainActivity5, (Class<?>) CellularActivity.class));
                return;
            case 4:
                MainActivity mainActivity6 = this.activity;
                mainActivity6.startActivity(new Intent(mainActivity6, (Class<?>) CommsActivity.class));
                return;
            case 5:
                MainActivity mainActivity7 = this.activity;
                mainActivity7.startActivity(new Intent(mainActivity7, (Class<?>) AiChatActivity.class));
                return;
            default:
                MainActivity mainActivity8 = this.activity;
                ChazConfig chazConfigA2 = mainActivity8.getConfigStore().getConfig();
                MainActivity mainActivity9 = this.activity;
                EditText editText3 = new EditText(mainActivity9);
                editText3.setHint("Enter password");
                editText3.setInputType(129);
                editText3.setTypeface(Typeface.MONOSPACE);
                editText3.setPadding(48, 24, 48, 24);
                AlertDialog.Builder dialogBuilder2 = new AlertDialog.Builder(mainActivity9);
                dialogBuilder2.setTitle("Advanced Settings");
                dialogBuilder2.setMessage("Enter password to access advanced configuration.");
                dialogBuilder2.setView(editText3);
                dialogBuilder2.setPositiveButton("Unlock", new DialogClickHandler(editText3, chazConfigA2, this.activity, 1));
                dialogBuilder2.setNegativeButton("Cancel", null);
                dialogBuilder2.show();
                return;
        }
    }
}
