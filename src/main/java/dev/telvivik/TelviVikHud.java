package dev.telvivik;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * HUD indicator: one line in the top-left corner with the current mode in its colour, or the off
 * label dimmed while the effect is off.
 */
public final class TelviVikHud {
    /**
     * The dim grey for the off label; HostJobsTest looks for this exact colour.
     */
    private static final int TEXT_DIM = 0xFF9A9AB0;

    private TelviVikHud() {
    }

    /**
     * Draws at (4, 4) with a shadow. While off, the saved mode is kept but not shown.
     */
    public static void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        TelviVikMode mode = TelviVikState.getMode();
        if (TelviVikState.isEnabled()) {
            graphics.text(client.font, TelviVikMod.modeMessage(mode), 4, 4, mode.getColor(), true);
        } else {
            graphics.text(client.font, Component.translatable("message.telvivik.mode",
                    Component.translatable("screen.telvivik.off")), 4, 4, TEXT_DIM, true);
        }
    }
}
