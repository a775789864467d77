package net.almelix.mesh.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import app.mesh.call.ProvisioningStore
import app.mesh.ui.ServiceBinder
import java.io.File
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.R
import net.almelix.mesh.config.ChazConfig
import net.almelix.mesh.databinding.ActivityOnboardDeviceBinding
import net.almelix.mesh.service.ChazMeshService

class OnboardDeviceActivity : AppCompatActivity() {
    companion object {
        const val INITIAL_STEP = 0
    }

    private lateinit var viewBinding: ActivityOnboardDeviceBinding
    var meshService: ChazMeshService? = null
    var serviceBound = false

    // The service's provisioning profile store, set when the service is bound
    var helper: ProvisioningStore? = null

    // Tracks the connection to the mesh service
    private val connection = ServiceBinder(this, ServiceBinder.D_ONBOARD_DEVICE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityOnboardDeviceBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        // Show APK size
        val apkPath = applicationInfo.sourceDir
        val apkSize = File(apkPath).length()
        val versionName = packageManager.getPackageInfo(
            packageName,
            0
        ).versionName

        viewBinding.textApkInfo.text =
            "APK: CHAZ v$versionName\nSize: ${apkSize / 1024}KB"

        // setup buttons
        viewBinding.buttonBack.setOnClickListener { finish() }

        viewBinding.buttonShareApk.setOnClickListener {
            val apk = File(applicationInfo.sourceDir)
            val uri = FileProvider.getUriForFile(this, "$packageName.provider", apk)
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "application/vnd.android.package-archive"
                    putExtra(Intent.EXTRA_STREAM, uri)
                }, "Share CHAZ APK"
            ))
        }

        viewBinding.buttonSkipToStep2.setOnClickListener {
            showStepTwo()
        }

        // Create a combined list, with the current network first
        val currentNetwork = (application as ChazApplication).configManager.config.networkId
        val networkSpinnerEntries = listOf(currentNetwork) +
                ChazConfig.PRESET_NETWORKS.filterNot { it == currentNetwork }
        viewBinding.spinnerNetwork.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            networkSpinnerEntries
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        // Set action to set up QR display
        viewBinding.buttonGenerateQr.setOnClickListener {
            val fingerprint = meshService?.getDeviceAddress() ?: "n/a"
            val keyHex      = meshService?.getPublicKeyHex()     ?: "n/a"
            val networkName = viewBinding.spinnerNetwork.selectedItem as String
            val config = ProvisioningConfig(networkName, keyHex, fingerprint)
            val qrText       = config.toJson()
            val bitmap       = QrGenerator.generate(qrText, 512)

            viewBinding.layoutQrDisplay.isVisible = true
            viewBinding.textQrInfo.text =
                "Scan this code on your new device.\n$qrText"
            viewBinding.imageQrCode.setImageBitmap(bitmap)
        }

        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }

    fun showStepTwo() {
        viewBinding.textStepIndicator.text = "STEP 2 of 2 — Generate Provisioning QR"
        viewBinding.layoutStep1.isVisible = false
        viewBinding.layoutStep2.isVisible = true
    }

}
