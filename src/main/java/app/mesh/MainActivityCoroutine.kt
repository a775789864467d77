package app.mesh

import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.ui.MainActivity

/** Starts the mesh again after the Join Network dialog has stopped it for the new settings. */
class MainActivityCoroutine(val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(1000)
        ContextCompat.startForegroundService(activity, Intent(activity, ChazMeshService::class.java).setAction(ChazMeshService.ACTION_START))
    }
}
