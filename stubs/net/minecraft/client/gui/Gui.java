package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

/** Stand-in for the game's GUI: holds the open screen. */
public final class Gui {
    private volatile Screen screen;

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }
}
