/*
 * Handles two map-fragment buttons, with kind choosing the branch. Kind 0 moves to the next tile
 * source and relabels the button. Any other kind resumes auto-fit by clearing the pause flag and
 * resetting the last touch time to zero.
 */
package app.mesh.ui

import org.osmdroid.tileprovider.tilesource.TileSourceFactory

import android.view.View
import android.widget.Button
import org.osmdroid.views.MapView

class MapTileClickListener(
        private val fragment: MeshMapFragment,
        private val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                fragment.mapTypeIndex =
                        (fragment.mapTypeIndex + 1) % fragment.mapTypes.size
                // Only indices 0 to 2 change tiles. With three map types, index 2 (satellite)
                // wraps back to 0 (MAPNIK). Any further entries would change only the label.
                when (fragment.mapTypeIndex) {
                    0 -> fragment.mapView?.setTileSource(TileSourceFactory.MAPNIK)
                    1 -> fragment.mapView?.setTileSource(TileSourceFactory.OpenTopo)
                    2 -> fragment.mapView?.setTileSource(fragment.satelliteSource)
                }
                (v
                                as
                                Button)
                        .text = fragment.mapTypes[fragment.mapTypeIndex]
            }
            else -> {
                fragment.autoFitPaused = false
                fragment.lastTouchTime = 0L
            }
        }
    }
}
