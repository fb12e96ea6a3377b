package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/** Stand-in for Fabric API's client lifecycle events. */
public final class ClientLifecycleEvents {
    /**
     * The example host fires it on its quit line.
     */
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>();

    private ClientLifecycleEvents() {}

    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }
}
