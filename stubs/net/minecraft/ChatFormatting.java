package net.minecraft;

/** Stand-in for the game's text formatting codes: only what the mod uses. */
public enum ChatFormatting {
    BOLD
}
