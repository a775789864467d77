/*
 * Dispatches MainActivity button clicks by kind: 0 starts or stops the mesh service, 1 opens the
 * Join Network dialog, 2 to 5 open the peers, cellular, comms and AI chat screens, and any other
 * kind opens the password prompt for advanced settings. The join dialog hands its spinner, inputs
 * and preset list to JoinNetworkDialogListener, which performs the join; the password prompt hands
 * its input and the current config to DialogClickHandler in mode 1.
 */
package app.mesh.ui;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.InputType;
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

public final class MainMenuListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainMenuListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // When meshService is null the click is ignored and the button keeps its label.
                ChazMeshService meshService = activity.meshService;
                if (meshService != null) {
                    // Stop path: sends ACTION_STOP and flips the button to Start Mesh in the
                    // primary tint right away, without waiting for the service to change state.
                    if (meshService.getState().getValue() == MeshState.RUNNING) {
                        Intent intent = new Intent(activity, (Class<?>) ChazMeshService.class);
                        intent.setAction(ChazMeshService.ACTION_STOP);
                        activity.startService(intent);
                        activity.getBinding().buttonStartStop.setText("Start Mesh");
                        activity.getBinding().buttonStartStop.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.primary)));
                        return;
                    }
                    // Start path for any state but RUNNING; startForegroundService obliges the
                    // service to call startForeground soon after, and the button switches to Stop
                    // Mesh in the error tint at once.
                    Intent intent2 = new Intent(activity, (Class<?>) ChazMeshService.class);
                    intent2.setAction(ChazMeshService.ACTION_START);
                    ContextCompat.startForegroundService(activity, intent2);
                    activity.getBinding().buttonStartStop.setText("Stop Mesh");
                    activity.getBinding().buttonStartStop.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.error)));
                    return;
                }
                return;
            case 1:
                // Case 1 builds the join dialog in code from a snapshot of the current config; the
                // padding values are pixels.
                ChazConfig config = activity.getConfigStore().getConfig();
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(48, 32, 48, 16);
                TextView currentText = new TextView(activity);
                currentText.setText("Current: " + config.getNetworkId());
                currentText.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                currentText.setTextSize(14.0f);
                currentText.setTypeface(Typeface.MONOSPACE);
                layout.addView(currentText);
                TextView addressText = new TextView(activity);
                String nodeAddress = config.getMeshIp();
                StringBuilder sb = new StringBuilder();
                sb.append("172.");
                final int networkSecondOctet = config.getNetworkSecondOctet();
                sb.append(networkSecondOctet);
                sb.append(".");

                final int networkThirdOctet = config.getNetworkThirdOctet();
                sb.append(networkThirdOctet);
                sb.append(".0/24");
                String subnet = sb.toString();
                addressText.setText("IP: " + nodeAddress + " | Subnet: " + subnet);
                addressText.setTextColor(ContextCompat.getColor(activity, R.color.textSecondary));
                addressText.setTextSize(11.0f);
                addressText.setTypeface(Typeface.MONOSPACE);
                addressText.setPadding(0, 0, 0, 24);
                layout.addView(addressText);
                TextView presetLabel = new TextView(activity);
                presetLabel.setText("Join Preset Network:");
                presetLabel.setTextColor(ContextCompat.getColor(activity, R.color.textSecondary));
                presetLabel.setTextSize(12.0f);
                layout.addView(presetLabel);
                Spinner spinner = new Spinner(activity);
                // Presets are copied into a new list before the placeholder goes in at index 0, so
                // the preset list itself is left alone and spinner position n above 0 maps to
                // preset n-1.
                ArrayList networks = new ArrayList(ChazConfig.Companion.getPRESET_NETWORKS());
                networks.add(0, "-- Select --");
                ArrayAdapter arrayAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, networks);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(arrayAdapter);
                layout.addView(spinner);
                TextView manualLabel = new TextView(activity);
                manualLabel.setText("\n— OR Manual Network —");
                manualLabel.setTextColor(ContextCompat.getColor(activity, R.color.textSecondary));
                manualLabel.setTextSize(12.0f);
                layout.addView(manualLabel);
                EditText networkIdInput = new EditText(activity);
                // The hint follows the NAME-16to31-0to255 format that is checked on JOIN.
                networkIdInput.setHint("Network ID (e.g., MYNET-16-50)");
                networkIdInput.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                networkIdInput.setTextSize(13.0f);
                networkIdInput.setTypeface(Typeface.MONOSPACE);
                networkIdInput.setInputType(InputType.TYPE_CLASS_TEXT);
                layout.addView(networkIdInput);
                EditText passphraseInput = new EditText(activity);
                passphraseInput.setHint("Network Passphrase");
                passphraseInput.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                passphraseInput.setTextSize(13.0f);
                passphraseInput.setTypeface(Typeface.MONOSPACE);
                // The password variation masks the passphrase as it is typed.
                passphraseInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                layout.addView(passphraseInput);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setTitle("Join Network");
                dialogBuilder.setView(layout);
                // JOIN reads the widgets only when pressed, so the listener gets the views and the
                // list themselves rather than their current values; Cancel just dismisses.
                dialogBuilder.setPositiveButton("JOIN", new JoinNetworkDialogListener(spinner, networkIdInput, passphraseInput, networks, activity));
                dialogBuilder.setNegativeButton("Cancel", null);
                dialogBuilder.show();
                return;
            case 2:
                // Kinds 2 to 5 each open one screen and pass no extras.
                activity.startActivity(new Intent(activity, (Class<?>) PeersActivity.class));
                return;
            case 3:
                activity.startActivity(new Intent(activity, (Class<?>) CellularActivity.class));
                return;
            case 4:
                activity.startActivity(new Intent(activity, (Class<?>) CommsActivity.class));
                return;
            case 5:
                activity.startActivity(new Intent(activity, (Class<?>) AiChatActivity.class));
                return;
            default:
                // Default case: the config is captured when the prompt opens and is passed with
                // the password field to DialogClickHandler mode 1, which decides on Unlock what
                // happens next.
                ChazConfig currentConfig = activity.getConfigStore().getConfig();
                EditText passwordInput = new EditText(activity);
                passwordInput.setHint("Enter password");
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordInput.setTypeface(Typeface.MONOSPACE);
                passwordInput.setPadding(48, 24, 48, 24);
                AlertDialog.Builder dialogBuilder2 = new AlertDialog.Builder(activity);
                dialogBuilder2.setTitle("Advanced Settings");
                dialogBuilder2.setMessage("Enter password to access advanced configuration.");
                dialogBuilder2.setView(passwordInput);
                dialogBuilder2.setPositiveButton("Unlock", new DialogClickHandler(passwordInput, currentConfig, this.activity, 1));
                dialogBuilder2.setNegativeButton("Cancel", null);
                dialogBuilder2.show();
                return;
        }
    }
}
