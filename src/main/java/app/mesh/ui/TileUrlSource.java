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
    public final String getTileURLString(long j) {
        switch (kind) {
            case 0:
                return getBaseUrl() + MapTileIndex.getZoom(j) + "/" + MapTileIndex.getY(j) + "/" + MapTileIndex.getX(j);
            case 1:
                return getBaseUrl() + MapTileIndex.getZoom(j) + "/" + MapTileIndex.getY(j) + "/" + MapTileIndex.getX(j);
            case 2:
                return getBaseUrl() + MapTileIndex.getZoom(j) + "/" + MapTileIndex.getY(j) + "/" + MapTileIndex.getX(j);
            default:
                return getBaseUrl() + MapTileIndex.getZoom(j) + "/" + MapTileIndex.getX(j) + "/" + MapTileIndex.getY(j) + mImageFilenameEnding;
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
