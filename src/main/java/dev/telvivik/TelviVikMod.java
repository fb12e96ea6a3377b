/*
 * Sets up the client side of the mod. It loads the saved state first, then registers a key (B by
 * default) in its own category that steps through the modes, and adds the HUD indicator. After
 * that it registers the commands, initialises the chat and mic monitor helpers, and logs the
 * loaded state. The static helpers build translatable messages for a mode or an on/off state and
 * show them to the local player as overlay messages.
 */
package dev.telvivik;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TelviVikMod implements ClientModInitializer {
    public static final String MOD_ID = "telvivik";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Set once in onInitializeClient and read by the tick handler.
     */
    private static KeyMapping cycleKey;

    @Override
    public void onInitializeClient() {
        // The config must be loaded before anything reads the state, including the log line at the
        // end.
        TelviVikState.init();

        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath(MOD_ID, "main"));
        cycleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.telvivik.cycle",
                InputConstants.Type.KEYBOARD,
                GLFW.GLFW_KEY_B,
                category));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Drains every queued press on each tick. Presses made while a screen is open are
            // consumed without cycling, so they do not pile up and fire when the screen closes.
            while (cycleKey.consumeClick()) {
                if (client.gui.screen() == null) {
                    // cycle also turns the effect back on, because it goes through setMode.
                    showMode(client, TelviVikState.cycle());
                }
            }
        });

        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(MOD_ID, "indicator"),
                TelviVikHud::extractRenderState);

        TelviVikCommand.register();
        SpamtonChat.init();
        SpamtonModeCommand.register();
        MicMonitorCommand.register();
        MicMonitor.init();
        LOGGER.info("Mic Quality loaded, enabled: {}, mode: {}",
                TelviVikState.isEnabled(), TelviVikState.getMode().getId());
    }

    public static void showMode(Minecraft client, TelviVikMode mode) {
        // There is no player outside a world, so the message is dropped there.
        if (client.player != null) {
            client.player.sendOverlayMessage(modeMessage(mode));
        }
    }

    public static void showState(Minecraft client, boolean enabled) {
        if (client.player != null) {
            client.player.sendOverlayMessage(stateMessage(enabled));
        }
    }

    /**
     * The mode's display name fills the argument of the message translation.
     */
    public static Component modeMessage(TelviVikMode mode) {
        return Component.translatable("message.telvivik.mode", mode.getDisplayName());
    }

    public static Component stateMessage(boolean enabled) {
        return Component.translatable(enabled ? "message.telvivik.enabled" : "message.telvivik.disabled");
    }
}
