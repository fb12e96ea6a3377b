package net.minecraft.client.player;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's local player: the overlay line prints as {@code [overlay] text}. */
public final class LocalPlayer {
    public void sendOverlayMessage(Component message) {
        System.out.println("[overlay] " + message.getString());
    }
}
