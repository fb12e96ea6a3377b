package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's widget tooltip: holds its text. */
public final class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    /**
     * Only kept; nothing here draws it, while the game shows it on hover.
     */
    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }
}
