package net.almelix.mesh

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import java.io.File
import java.time.Duration
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts CHAZ in its host here (Robolectric): the application and the main screen, bound to the
 * mesh service; the Start press starts the mesh, and the screen's status lines are printed as they
 * change, for -Dchaz.seconds (30). -Dchaz.screenshot=FILE writes a PNG of the screen at the end.
 * -Dchaz.lastOctet and -Dchaz.dataPort let a second host on this machine join as another node;
 * -Dchaz.jcan=http://127.0.0.1:PORT registers it with a JCAN server (the stand-in in stubs/).
 * Run: mvn -B test -Dtest=MeshHost -Dchaz.seconds=30
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeshHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as ChazApplication
        app.configManager.update {
            copy(discoveryBeaconAddresses = "127.255.255.255", connectivityCheckHost = "127.0.0.1", cloudRelayUrl = "127.0.0.1:19751",
                dhcpReplyAddress = "127.255.255.255", gatewayDnsServer = "127.0.0.1",
                nodeLastOctet = Integer.getInteger("chaz.lastOctet", nodeLastOctet),
                dataPort = Integer.getInteger("chaz.dataPort", dataPort),
                jcanServerUrl = System.getProperty("chaz.jcan", ""))
        }
        val controller = Robolectric.buildService(ChazMeshService::class.java).create()
        val service = controller.get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ChazMeshService::class.java), service.onBind(null))
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        // The user's Start press: the screen asks for the service with START, which Android delivers
        main.binding.buttonStartStop.performClick()
        deliverStartedServices(controller)
        val lines = listOf(main.binding.textStatus, main.binding.textNodeId, main.binding.textNodeIp, main.binding.textPeerCount,
            main.binding.textRelayStatus, main.binding.textTransports, main.binding.textGateway)
        val end = System.currentTimeMillis() + 1000L * Integer.getInteger("chaz.seconds", 30)
        var last = ""
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(200))
            deliverStartedServices(controller)
            val text = lines.joinToString(" | ") { it.text.toString().replace('\n', ' ') }
            if (text != last) println(text)
            last = text
            Thread.sleep(200)
        }
        System.getProperty("chaz.screenshot")?.let { path -> screenshot(main, File(path)) }
        main.binding.buttonStartStop.performClick()
        deliverStartedServices(controller)
        looper.idleFor(Duration.ofMillis(1100))
        println(lines.first().text)
        screen.pause().stop().destroy()
    }

    private fun deliverStartedServices(controller: org.robolectric.android.controller.ServiceController<ChazMeshService>) {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.action != null) controller.withIntent(Intent(intent.action)).startCommand(0, 1)
        }
    }

    private fun screenshot(activity: MainActivity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }
}
