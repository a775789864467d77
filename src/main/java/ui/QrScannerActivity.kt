package ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.ImageAnalysis
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import net.almelix.mesh.ui.ProvisioningActivity

/**
 * The provisioning screen's QR scanner: the camera preview, each frame through ML Kit's barcode
 * scanner; the first `chaz://provision/` code goes back to the screen.
 */
class QrScannerActivity : Fragment() {
    @Volatile var scanned = false
    private var controller: LifecycleCameraController? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        PreviewView(requireContext())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val scanner = BarcodeScanning.getClient()
        try {
            val camera = LifecycleCameraController(requireContext())
            camera.setImageAnalysisAnalyzer(ContextCompat.getMainExecutor(requireContext()), ImageAnalysis.Analyzer { proxy ->
                val image = proxy.image
                if (image == null || scanned) {
                    proxy.close()
                    return@Analyzer
                }
                scanner.process(InputImage.fromMediaImage(image, proxy.imageInfo.rotationDegrees))
                    .addOnSuccessListener { barcodes -> onBarcodes(barcodes.mapNotNull { it.rawValue }) }
                    .addOnCompleteListener { proxy.close() }
            })
            camera.bindToLifecycle(viewLifecycleOwner)
            (view as PreviewView).controller = camera
            controller = camera
        } catch (e: Exception) {
            android.util.Log.w("CHAZ-QrScanner", "Camera unavailable: ${e.message}")
        }
    }

    /** Only the first barcode carrying a provisioning link is handled. */
    fun onBarcodes(values: List<String>) {
        val link = values.firstOrNull { it.startsWith("chaz://provision/") } ?: return
        if (scanned) return
        scanned = true
        android.util.Log.i("CHAZ-QrScanner", "QR scanned: ${link.take(40)}...")
        val activity = activity as? ProvisioningActivity ?: return
        activity.runOnUiThread { activity.onQrScanned(link) }
    }
}
