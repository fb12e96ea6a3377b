package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Stand-in for Fabric API's client command source; the host implements it. */
public interface FabricClientCommandSource {
    void sendFeedback(Component message);

    Minecraft getClient();
}
