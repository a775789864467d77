package net.almelix.mesh.ui

import android.content.ComponentName
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.startMesh
import net.almelix.mesh.stopMesh
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

val app: ChazApplication get() = RuntimeEnvironment.getApplication() as ChazApplication

/** Screens that bind ChazMeshService get [service]'s binder, as Android would hand it. */
fun bindScreensTo(service: ServiceController<ChazMeshService>) {
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, ChazMeshService::class.java), service.get().onBind(null))
}

/** Runs the main looper's due work, then [ms] more of its clock. */
fun idle(ms: Long = 0) {
    shadowOf(Looper.getMainLooper()).idle()
    if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/** The dialog on screen. */
fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    idle()
}

/** Picks item [index] of the dialog's list. */
fun AlertDialog.pick(index: Int) {
    listView.performItemClick(listView.adapter.getView(index, null, listView), index, index.toLong())
    idle()
}

fun Button.tap() {
    performClick()
    idle()
}

/** Every view of type [T] under [root], in layout order. */
inline fun <reified T : android.view.View> findAll(root: android.view.View): List<T> =
    allViews(root).filterIsInstance<T>()

fun allViews(root: android.view.View): List<android.view.View> =
    listOf(root) + if (root is android.view.ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()

/** The action of the next service intent a screen started (the binding intents, without an action, skipped). */
fun nextServiceAction(): String? {
    while (true) {
        val intent = shadowOf(app).nextStartedService ?: return null
        if (intent.action != null) return intent.action
    }
}

/** A new chat store for this test's application (the store is one per process, kept from earlier tests). */
fun resetChatStore() {
    val field = net.almelix.mesh.data.ChatDatabase::class.java.getDeclaredField("instance")
    field.isAccessible = true
    (field.get(null) as? net.almelix.mesh.data.ChatDatabase)?.close()
    field.set(null, null)
}

/** A fresh chat store, a running mesh on loopback and a peer met, with the screens bound to it. */
abstract class MeshWithPeer(discoveryPort: Int, dataPort: Int, peerId: String, peerName: String, peerDataPort: Int) {
    init { resetChatStore() }
    protected val service = startMesh(discoveryPort, dataPort)
    protected val peer = ScreenPeer(peerId, peerName, discoveryPort, peerDataPort)

    @Before
    fun meet() {
        bindScreensTo(service)
        peer.meet(service.get())
    }

    @After
    fun stop() {
        peer.close()
        service.stopMesh()
    }
}
