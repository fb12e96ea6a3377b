package de.maxhenkel.voicechat.voice.client;

/** Stand-in for Simple Voice Chat's client manager, which the mod reaches by reflection. */
public final class ClientManager {
    private static final ClientPlayerStateManager PLAYER_STATE_MANAGER = new ClientPlayerStateManager();

    private ClientManager() {}

    public static ClientPlayerStateManager getPlayerStateManager() {
        return PLAYER_STATE_MANAGER;
    }
}
