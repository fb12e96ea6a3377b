package net.minecraft.client.multiplayer;

/** Stand-in for the game's connection handler, handed to the disconnect event. */
public final class ClientPacketListener {
}
