/*
 * Registers the client-side /spamtonmode command. With no argument or with "toggle" it flips the
 * mode, "on" and "off" set it, and "test" speaks a fixed line. Each branch returns 1 as its
 * success count.
 */
package dev.telvivik;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

public final class SpamtonModeCommand
{
    private SpamtonModeCommand() {}

    public static void register()
    {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) -> {
            dispatcher.register(ClientCommands.literal("spamtonmode")
                .executes(context -> toggle(context.getSource()))
                .then(ClientCommands.literal("on").executes(context -> apply(context.getSource(), true)))
                .then(ClientCommands.literal("off").executes(context -> apply(context.getSource(), false)))
                .then(ClientCommands.literal("toggle").executes(context -> toggle(context.getSource())))
                .then(ClientCommands.literal("test").executes(context -> test(context.getSource())))
            );
        });
    }

    private static int toggle(FabricClientCommandSource source)
    {
        return apply(source, !TelviVikState.isSpamtonChatEnabled());
    }

    /**
     * Stores the new flag, then lets SpamtonChat drop queued audio when disabling. Finally it
     * reports the state both as command feedback and on the player's overlay.
     */
    private static int apply(FabricClientCommandSource source, boolean enabled)
    {
        TelviVikState.setSpamtonChatEnabled(enabled);
        SpamtonChat.onSpamtonChatToggled(enabled);
        source.sendFeedback(stateText(enabled));
        SpamtonChat.showState(enabled);
        return 1;
    }

    private static int test(FabricClientCommandSource source)
    {
        // Queued whether or not the mode is on; it reaches voice chat only while enabled, because
        // onMergeClientSound checks the flag.
        SpamtonChat.speak("NOW'S YOUR CHANCE TO BE A BIG SHOT");
        source.sendFeedback(Component.translatable("message.spamtonmode.test"));
        return 1;
    }

    private static Component stateText(boolean enabled)
    {
        return Component.translatable(enabled ? "message.spamtonmode.enabled" : "message.spamtonmode.disabled");
    }
}
