/*
 * Registers the client command micmonitor. The bare form and "toggle" flip the monitor flag; "on"
 * and "off" set it. apply stores the flag, then reports the new state in chat and, when a player
 * exists, as an overlay.
 */
package dev.telvivik;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class MicMonitorCommand {
    private MicMonitorCommand() {}

    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) -> dispatcher.register(
            ClientCommands.literal("micmonitor")
                .executes(context -> apply(context.getSource(), !TelviVikState.isMicMonitorEnabled()))
                .then(ClientCommands.literal("on").executes(context -> apply(context.getSource(), true)))
                .then(ClientCommands.literal("off").executes(context -> apply(context.getSource(), false)))
                .then(ClientCommands.literal("toggle").executes(context -> apply(context.getSource(), !TelviVikState.isMicMonitorEnabled())))
        ));
    }

    private static int apply(FabricClientCommandSource source, boolean value) {
        TelviVikState.setMicMonitorEnabled(value);
        // Frames already queued would otherwise still play after disabling, because offer only
        // stops accepting new ones.
        if (!value) MicMonitor.clear();
        Component message = Component.translatable(value
            ? "message.micmonitor.enabled"
            : "message.micmonitor.disabled");
        source.sendFeedback(message);
        Minecraft client = source.getClient();
        // client.player is null when no world is loaded, so the overlay is skipped and only the
        // chat feedback is shown.
        if (client.player != null) client.player.sendOverlayMessage(message);
        // Returning 1 tells the command dispatcher that the command succeeded.
        return 1;
    }
}
