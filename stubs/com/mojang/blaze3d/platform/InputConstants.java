package com.mojang.blaze3d.platform;

/** Stand-in for the game's input constants: only what the mod names. */
public final class InputConstants {
    private InputConstants() {}

    public enum Type {
        KEYBOARD
    }
}
