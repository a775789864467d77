/*
 * Builds the tile URL for each osmdroid tile index from the base URL and the zoom, x and y packed
 * in that index, with kind choosing the layout. Kinds 0 to 2 share one layout and other kinds use
 * the second. toString returns the source's name only for kind 3.
 */
package app.mesh.ui;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/** Online tile sources by URL layout: 0-2 base + z/y/x (ESRI style), others base + z/x/y + extension. */
public final class TileUrlSource extends OnlineTileSourceBase {
    public final int kind;


    public TileUrlSource(String name, int minZoom, int maxZoom, int tileSizePx, String imageFilenameEnding, String[] baseUrl, int kind) {
        super(name, minZoom, maxZoom, tileSizePx, imageFilenameEnding, baseUrl);
        this.kind = kind;
    }

    @Override
    public final String getTileURLString(long tileIndex) {
        switch (kind) {
            case 0:
                // Zoom 5, x 10, y 12 gives base + 5/12/10, with y before x and no file ending
                // appended.
                return getBaseUrl() + MapTileIndex.getZoom(tileIndex) + "/" + MapTileIndex.getY(tileIndex) + "/" + MapTileIndex.getX(tileIndex);
            case 1:
                return getBaseUrl() + MapTileIndex.getZoom(tileIndex) + "/" + MapTileIndex.getY(tileIndex) + "/" + MapTileIndex.getX(tileIndex);
            case 2:
                return getBaseUrl() + MapTileIndex.getZoom(tileIndex) + "/" + MapTileIndex.getY(tileIndex) + "/" + MapTileIndex.getX(tileIndex);
            default:
                // The same tile gives base + 5/10/12 followed by the image ending, such as .jpg.
                return getBaseUrl() + MapTileIndex.getZoom(tileIndex) + "/" + MapTileIndex.getX(tileIndex) + "/" + MapTileIndex.getY(tileIndex) + mImageFilenameEnding;
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case 3:
                return name();
            default:
                return super.toString();
        }
    }
}
