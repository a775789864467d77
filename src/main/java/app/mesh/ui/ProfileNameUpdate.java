package app.mesh.ui;

import app.settings.MeshConfig;
import net.almelix.mesh.ui.MainActivity;

public final class ProfileNameUpdate implements f6.l_2 {
    public final String $name;
    public final int $identifier;
    public final int $type;
    public final int $playType;
    public final String $with;

    public ProfileNameUpdate(int identifier, int type, int playType, String name, String with) {
        $name = name;
        $identifier = identifier;
        $type = type;
        $playType = playType;
        $with = with;
    }

    @Override
    public final Object e(Object obj) {
        MeshConfig update = (MeshConfig) obj;
        int i = MainActivity.initMarker;
        String name = this.$name;
        g6.j_2.f(name, "$name");
        g6.j_2.f(update, "$this$update");
        return MeshConfig.copy$default(update, null, name, $identifier, $type, $playType, $with, false, false, false, false, false, false, false, false, null, null, 0, false, null, null, false, false, false, false, null, false, false, false, false, false, false, null, null, null, false, null, null, 0L, null, false, false, false, false, false, 0L, false, null, null, null, null, null, false, null, 0, false, null, false, null, null, false, -63, -1, -1, 262143);
    }
}
