/*
 * Builds a lookup table once, at class load, from each CloudRelayTransport.ConnectionState ordinal
 * to a fixed case number: CONNECTED 1, CONNECTING 2, ERROR 3, DISCONNECTED 4.
 */
package app.mesh.ui;

import net.almelix.mesh.transport.cloud.CloudRelayTransport;

public abstract class CloudRelayStateMap {
    public static final int[] $SwitchMap$net$chaz$mesh$transport$cloud$CloudRelayTransport$ConnectionState;

    static {
        // The array is sized from values(), so any state not named below keeps 0. Each
        // NoSuchFieldError catch skips a constant missing from the enum at run time instead of
        // failing class initialisation.
        int[] states = new int[CloudRelayTransport.ConnectionState.values().length];
        try {
            states[CloudRelayTransport.ConnectionState.CONNECTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            states[CloudRelayTransport.ConnectionState.CONNECTING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            states[CloudRelayTransport.ConnectionState.ERROR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            states[CloudRelayTransport.ConnectionState.DISCONNECTED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$net$chaz$mesh$transport$cloud$CloudRelayTransport$ConnectionState = states;
    }
}
