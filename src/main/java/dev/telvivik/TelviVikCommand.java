/*
 * Builds the telvivik client command tree, where each literal maps to one handler. Mode changes (a
 * named mode or cycle) go through feedback, which sends a chat line and calls
 * TelviVikMod.showMode. Changes to the enabled flag use TelviVikMod.stateMessage and showState
 * instead. "menu" opens TelviVikScreen. Every handler returns 1, so the dispatcher counts every
 * run as a success.
 */
package dev.telvivik;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;

/** Client-side slash commands for the local microphone-quality degrader. */
public final class TelviVikCommand {
    private TelviVikCommand() {}

    public static void register() {
        // A bare /telvivik cycles the mode the same way as the "cycle" subcommand. The "on",
        // "off" and "toggle" subcommands change whether the degrader is enabled without touching
        // the selected mode.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(
            ClientCommands.literal("telvivik")
                .executes(ctx -> cycle(ctx.getSource()))
                .then(ClientCommands.literal("normal").executes(ctx ->
                    set(ctx.getSource(), TelviVikMode.NORMAL)))
                .then(ClientCommands.literal("bad").executes(ctx ->
                    set(ctx.getSource(), TelviVikMode.BAD)))
                .then(ClientCommands.literal("terrible").executes(ctx ->
                    set(ctx.getSource(), TelviVikMode.TERRIBLE)))
                .then(ClientCommands.literal("spamton").executes(ctx ->
                    set(ctx.getSource(), TelviVikMode.SPAMTON)))
                .then(ClientCommands.literal("bill").executes(ctx ->
                    set(ctx.getSource(), TelviVikMode.BILL)))
                .then(ClientCommands.literal("cycle").executes(ctx ->
                    cycle(ctx.getSource())))
                .then(ClientCommands.literal("on").executes(ctx ->
                    setEnabled(ctx.getSource(), true)))
                .then(ClientCommands.literal("off").executes(ctx ->
                    setEnabled(ctx.getSource(), false)))
                .then(ClientCommands.literal("toggle").executes(ctx ->
                    toggle(ctx.getSource())))
                .then(ClientCommands.literal("menu").executes(ctx ->
                    openMenu(ctx.getSource())))
        ));
    }

    private static int cycle(FabricClientCommandSource source) {
        // TelviVikState.cycle returns the newly selected mode, so the feedback names the mode that
        // is now active rather than the previous one.
        return feedback(source, TelviVikState.cycle());
    }

    private static int set(FabricClientCommandSource source, TelviVikMode mode) {
        // Only the mode is stored, and the enabled flag stays as it was, so choosing a mode while
        // disabled does not switch the degrader on.
        TelviVikState.setMode(mode);
        return feedback(source, mode);
    }

    private static int setEnabled(FabricClientCommandSource source, boolean enabled) {
        TelviVikState.setEnabled(enabled);
        source.sendFeedback(TelviVikMod.stateMessage(enabled));
        TelviVikMod.showState(source.getClient(), enabled);
        return 1;
    }

    private static int toggle(FabricClientCommandSource source) {
        // The value returned by toggleEnabled is the stored state after flipping, so the message
        // and overlay always match what was saved.
        boolean enabled = TelviVikState.toggleEnabled();
        source.sendFeedback(TelviVikMod.stateMessage(enabled));
        TelviVikMod.showState(source.getClient(), enabled);
        return 1;
    }

    /**
     * The screen is set directly from the command context, with null passed to the TelviVikScreen
     * constructor.
     */
    private static int openMenu(FabricClientCommandSource source) {
        Minecraft client = source.getClient();
        client.setScreenAndShow(new TelviVikScreen(null));
        return 1;
    }

    /**
     * Chat feedback goes to the command source, and showMode receives the client, so both the chat
     * line and the in-game display report the same mode.
     */
    private static int feedback(FabricClientCommandSource source, TelviVikMode mode) {
        source.sendFeedback(TelviVikMod.modeMessage(mode));
        TelviVikMod.showMode(source.getClient(), mode);
        return 1;
    }
}
