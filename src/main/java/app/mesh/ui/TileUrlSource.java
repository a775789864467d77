package app.mesh.ui;

public final class TileUrlSource extends kb.d_2 {
    public final int $r8$classId;

    public TileUrlSource(String name, int minZoom, int maxZoom, int tileSizePx, String imageFilenameEnding, String[] baseUrl, f2.u0_2 policy) {
        super(name, minZoom, maxZoom, tileSizePx, imageFilenameEnding, baseUrl, policy);
        $r8$classId = 3;
    }

    public TileUrlSource(String name, int minZoom, int maxZoom, int tileSizePx, String imageFilenameEnding, String[] baseUrl, int i, int i2) {
        super(name, minZoom, maxZoom, tileSizePx, imageFilenameEnding, baseUrl, new f2.u0_2(0, 0));
        $r8$classId = i2;
    }

    @Override
    public final String d(long j) {
        switch ($r8$classId) {
            case 0:
                return a() + ((int) (j >> 58)) + "/" + mb.k_2.h(j) + "/" + mb.k_2.g(j);
            case 1:
                return a() + ((int) (j >> 58)) + "/" + mb.k_2.h(j) + "/" + mb.k_2.g(j);
            case 2:
                return a() + ((int) (j >> 58)) + "/" + mb.k_2.h(j) + "/" + mb.k_2.g(j);
            default:
                return a() + ((int) (j >> 58)) + "/" + mb.k_2.g(j) + "/" + mb.k_2.h(j) + d;
        }
    }

    @Override
    public String toString() {
        switch ($r8$classId) {
            case 3:
                return c;
            default:
                return super.toString();
        }
    }
}
